/*
 * Parses a text script into command and expected-answer pairs. Entries are split on "^^^" and each
 * entry on "%%%". Every command gets "\r" appended.
 */
package service;

import java.io.IOException;
import java.util.ArrayList;

public class ATMCommand {
    
    public String command;
    public String okAnswer;
    /**
     * The carets are escaped because split takes a regular expression; this matches the literal
     * "^^^".
     */
    public static final String comSeparator = "\\^\\^\\^";
    public static final String ansSeparator = "%%%";
    
    // Format: "<command>%%%<expected answer>"
    private ATMCommand(String s) throws IOException {
        String s1[] = s.split(ansSeparator);        
        // An entry with no "%%%", or with more than one, fails the whole parse.
        if(s1.length != 2)
            throw new IOException("ATMCommand: wrong format");
        command = s1[0]+"\r";
        okAnswer = s1[1];
    }
    
    public static ArrayList getCommandsFromString(String s) throws IOException {
        if(!s.contains(ansSeparator))
            throw new IOException("ATMCommand: wrong format");
        String coms[] = s.split(comSeparator);
        ArrayList<ATMCommand> result = new ArrayList<ATMCommand>(coms.length);
        for(int i=0; i<coms.length; i++)
            result.add(new ATMCommand(coms[i]));
        return result;
    }
}

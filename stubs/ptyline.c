/*
 * Stand-in for the modem lines of a real serial port. A pty has no modem lines, so the kernel
 * refuses the modem-line ioctls on it; preloaded with LD_PRELOAD, this answers them on a pty as
 * a port with carrier present would (CD, DSR and CTS up, setting DTR and RTS accepted), so that
 * SingleVCOMThread's wait for carrier ends. Every other call goes to the real ioctl unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <unistd.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	void *arg;
	int result;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...))dlsym(RTLD_NEXT, "ioctl");
	result = real_ioctl(fd, request, arg);
	if (result == -1 && (errno == ENOTTY || errno == EINVAL) && isatty(fd)) {
		switch (request) {
		case TIOCMGET:
			*(int *)arg = TIOCM_CD | TIOCM_DSR | TIOCM_CTS | TIOCM_DTR | TIOCM_RTS;
			return 0;
		case TIOCMSET:
		case TIOCMBIS:
		case TIOCMBIC:
			return 0;
		}
	}
	return result;
}

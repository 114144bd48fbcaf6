/*
 * Stand-in for the native library NATCheck (libNATCheck.so) behind com.android.natcheck.CheckFunction,
 * which can't be had. It asks the P2P address server (the one the app's settings name: a UDP datagram,
 * answered with 7 bytes: a byte, the public IPv4 address, the public port low byte first) which public
 * address and port the phone's datagrams come from, and tells the NAT type from that one answer:
 *   0  no answer (UDP blocked or no server),
 *   1  open: the public address is the phone's own (no NAT),
 *   4  the NAT kept the port (a cone NAT; with one server address its filtering can't be told, so the
 *      strictest cone, port restricted, is assumed),
 *   6  the NAT changed the port (symmetric).
 * GetPublicIP gives the public address the last GetType learned ("" before any answer).
 *
 * Build (the .so must lie on java.library.path):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o <dir>/libNATCheck.so stubs/native/NATCheck.c
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define NAT_BLOCKED 0
#define NAT_OPEN 1
#define NAT_CONE 4
#define NAT_SYMMETRIC 6

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char publicIP[INET_ADDRSTRLEN];

JNIEXPORT jstring JNICALL Java_com_android_natcheck_CheckFunction_GetPublicIP(JNIEnv *env, jclass cls) {
	char ip[INET_ADDRSTRLEN];
	pthread_mutex_lock(&lock);
	strcpy(ip, publicIP);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, ip);
}

/* One question to the server from a new socket: 1 with the public address and port filled in, else 0. */
static int ask(const char *server, int port, struct in_addr *pub, int *pubPort, int *localPort) {
	struct addrinfo hints, *res;
	char service[16];
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(server, service, &hints, &res) != 0)
		return 0;
	int s = socket(AF_INET, SOCK_DGRAM, 0);
	int ok = 0;
	if (s >= 0) {
		struct timeval tv = { 1, 0 };
		setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		unsigned char out = 'f', in[64];
		for (int attempt = 0; attempt < 2 && !ok; attempt++) {
			if (sendto(s, &out, 1, 0, res->ai_addr, res->ai_addrlen) != 1)
				break;
			ssize_t n = recv(s, in, sizeof in, 0);
			if (n >= 7) {
				memcpy(&pub->s_addr, in + 1, 4);
				*pubPort = in[5] | (in[6] << 8);
				struct sockaddr_in local;
				socklen_t len = sizeof local;
				getsockname(s, (struct sockaddr *) &local, &len);
				*localPort = ntohs(local.sin_port);
				ok = 1;
			}
		}
		close(s);
	}
	freeaddrinfo(res);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_android_natcheck_CheckFunction_GetType(JNIEnv *env, jclass cls, jstring jserver,
		jint port, jstring jlocal) {
	const char *server = (*env)->GetStringUTFChars(env, jserver, NULL);
	const char *local = (*env)->GetStringUTFChars(env, jlocal, NULL);
	struct in_addr pub;
	int pubPort = 0, localPort = 0, type;
	if (!ask(server, port, &pub, &pubPort, &localPort)) {
		type = NAT_BLOCKED;
	} else {
		char ip[INET_ADDRSTRLEN];
		inet_ntop(AF_INET, &pub, ip, sizeof ip);
		pthread_mutex_lock(&lock);
		strcpy(publicIP, ip);
		pthread_mutex_unlock(&lock);
		if (strcmp(ip, local) == 0)
			type = NAT_OPEN;
		else if (pubPort == localPort)
			type = NAT_CONE;
		else
			type = NAT_SYMMETRIC;
	}
	(*env)->ReleaseStringUTFChars(env, jserver, server);
	(*env)->ReleaseStringUTFChars(env, jlocal, local);
	return type;
}

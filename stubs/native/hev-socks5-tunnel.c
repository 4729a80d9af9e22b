/* Stand-in for the hev-socks5-tunnel native library: JNI for com.garratra.app.TProxyService.
 * Start keeps a running flag and a thread that reads the tunnel descriptor, counting packets and
 * bytes; nothing is forwarded. The descriptor is not closed here (its owner closes it). */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdbool.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static atomic_bool running;
static int tunnel_fd = -1;
static atomic_long tx_packets, tx_bytes, rx_packets, rx_bytes;

static void *read_tunnel(void *unused)
{
    char buffer[65536];
    (void) unused;
    while (atomic_load(&running)) {
        struct pollfd entry = { .fd = tunnel_fd, .events = POLLIN };
        int ready = poll(&entry, 1, 100);
        if (ready <= 0) continue;
        if (entry.revents & (POLLERR | POLLHUP | POLLNVAL)) break;
        ssize_t count = read(tunnel_fd, buffer, sizeof(buffer));
        if (count <= 0) break;
        atomic_fetch_add(&tx_packets, 1);
        atomic_fetch_add(&tx_bytes, count);
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_garratra_app_TProxyService_TProxyStartService(JNIEnv *env, jclass type, jstring config_path, jint fd)
{
    (void) env; (void) type; (void) config_path;
    if (fd < 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    jboolean started = JNI_FALSE;
    if (!atomic_load(&running)) {
        tunnel_fd = fd;
        atomic_store(&tx_packets, 0); atomic_store(&tx_bytes, 0);
        atomic_store(&rx_packets, 0); atomic_store(&rx_bytes, 0);
        atomic_store(&running, true);
        if (pthread_create(&reader, NULL, read_tunnel, NULL) == 0) {
            started = JNI_TRUE;
        } else {
            atomic_store(&running, false);
        }
    }
    pthread_mutex_unlock(&lock);
    return started;
}

JNIEXPORT jboolean JNICALL
Java_com_garratra_app_TProxyService_TProxyStopService(JNIEnv *env, jclass type)
{
    (void) env; (void) type;
    pthread_mutex_lock(&lock);
    jboolean was_running = atomic_exchange(&running, false);
    if (was_running) pthread_join(reader, NULL);
    tunnel_fd = -1;
    pthread_mutex_unlock(&lock);
    return was_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_garratra_app_TProxyService_TProxyIsRunning(JNIEnv *env, jclass type)
{
    (void) env; (void) type;
    return atomic_load(&running) ? JNI_TRUE : JNI_FALSE;
}

/* Order: {tx_packets, tx_bytes, rx_packets, rx_bytes}; tx = read from the tunnel, rx stays 0 here. */
JNIEXPORT jlongArray JNICALL
Java_com_garratra_app_TProxyService_TProxyGetStats(JNIEnv *env, jclass type)
{
    (void) type;
    jlong values[4] = { atomic_load(&tx_packets), atomic_load(&tx_bytes),
                        atomic_load(&rx_packets), atomic_load(&rx_bytes) };
    jlongArray stats = (*env)->NewLongArray(env, 4);
    if (stats != NULL) (*env)->SetLongArrayRegion(env, stats, 0, 4, values);
    return stats;
}

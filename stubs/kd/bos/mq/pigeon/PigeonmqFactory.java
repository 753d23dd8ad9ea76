package kd.bos.mq.pigeon;

/**
 * Stand-in for the message-queue client's factory. The vhost is the system property mq.pigeon.vhost.
 */
public class PigeonmqFactory {

    public static String getVhost() {
        return System.getProperty("mq.pigeon.vhost", "default");
    }
}

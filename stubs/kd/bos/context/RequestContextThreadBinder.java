package kd.bos.context;

/**
 * Stand-in for the platform's binder of a request context to the current thread.
 */
public class RequestContextThreadBinder {

    public static void bind(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}

package kd.bos.pigeon.dispatch.source;

/**
 * Stand-in for the dispatch engine's source contract: the engine runs a source and cancels it.
 */
public interface DispatchSourceFunction<T> {

    void run(DispatchDataStream<T> stream);

    void cancel();
}

package kd.bos.pigeon.dispatch.support;

/**
 * Stand-in for the dispatch engine's job result kinds: all, some or none of the tasks dispatched.
 */
public enum DispatchJobResultType {
    ALL, PART, NONE
}

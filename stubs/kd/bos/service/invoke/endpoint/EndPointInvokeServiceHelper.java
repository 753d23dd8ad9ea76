package kd.bos.service.invoke.endpoint;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the platform's remote call to another instance: every instance is this JVM, so the
 * named public static method is called here.
 */
public class EndPointInvokeServiceHelper {

    public static Object invoke(String ip, int port, String className, String methodName, Object[] args) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("invoke " + ip + ":" + port + " failed", e);
        }
    }
}

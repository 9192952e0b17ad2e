/*
 * A Runnable marker type, the kind of task that c.a's executor accepts.
 */
package x.y.z.z.c;

public interface b extends Runnable {
}

/*
 * Wraps a one-argument function; passTo binds an argument and returns a Callable that runs thunk
 * with it later.
 */
package landelia.util;

import java.util.concurrent.Callable;

public abstract class Thunk<ArgType, RetType> {
    protected abstract RetType thunk(ArgType arg) throws Exception;

    public final Callable<RetType> passTo(final ArgType arg) {
        return new Callable<RetType>() {
            @Override
            public RetType call() throws Exception {
                return thunk(arg);
            }
        };
    }
}

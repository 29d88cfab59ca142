package landelia.swingworker;

import landelia.io.WzdTransformer;
import landelia.io.WzdTransformer.Mode;

import javax.swing.SwingWorker;

/**
 * Runs a prepared {@link WzdTransformer} in the background.  The transformer stops at its next
 * check once this task is cancelled (its callback handler asks {@link #isCancelled()}).
 */
public class TransformationTask extends SwingWorker<Void, Void> {
    private final Mode mode;

    private final WzdTransformer transformer;

    public TransformationTask(final Mode mode, final WzdTransformer transformer) {
        this.mode = mode;
        this.transformer = transformer;
    }

    @Override
    protected Void doInBackground() {
        transformer.doTransform(mode);
        return null;
    }
}

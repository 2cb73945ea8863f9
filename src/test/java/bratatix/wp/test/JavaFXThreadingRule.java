/*
 * JUnit rule that runs each test body on the JavaFX application thread. On first use it starts the
 * JavaFX toolkit by creating a JFXPanel on the Swing event thread. After that, each statement is
 * posted with Platform.runLater while the test thread waits on a latch. Any throwable from the
 * body is stored and rethrown on the test thread, so JUnit still records the failure.
 */
package bratatix.wp.test;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class JavaFXThreadingRule implements TestRule{
    /**
     * Static, so the toolkit is started at most once per loaded class rather than once per test.
     */
    private static boolean jfxIsSetup;
    @Override
    public Statement apply(Statement statement, Description description)
    {
        return new OnJFXThreadStatement(statement);
    }

    static class OnJFXThreadStatement extends Statement
    {

        final Statement statement;

        public OnJFXThreadStatement(Statement aStatement)
        {
            statement = aStatement;
        }

        /**
         * Written on the JavaFX thread and read by the test thread only after await, which orders
         * the write before the read.
         */
        Throwable rethrownException = null;

        @Override
        public void evaluate() throws Throwable
        {
            if(! jfxIsSetup ) {
                setupJavaFX();
                jfxIsSetup = true;
            }

            final CountDownLatch countDownLatch = new CountDownLatch( 1 );

            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        statement.evaluate();
                    }
                    catch( Throwable e )
                    {
                        rethrownException = e;
                    }
                    // Counts down after the catch, so the waiting test thread is released even
                    // when the test throws.
                    countDownLatch.countDown();
                }
            });

            // Blocks the test thread until the body has finished on the JavaFX thread.
            countDownLatch.await();
            // if an exception was thrown by the statement during evaluation,
            // then re-throw it to fail the test
            if( rethrownException != null )
            {
                throw rethrownException;
            }
        }

        protected void setupJavaFX() throws InterruptedException{
            final CountDownLatch latch = new CountDownLatch(1);

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new JFXPanel(); // initializes JavaFX environment
                    latch.countDown();
                }
            });

            // Waits until the panel exists, so Platform.runLater has a running toolkit to post to.
            latch.await();
        }
    }
}

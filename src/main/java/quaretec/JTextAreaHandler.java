package quaretec;

import java.awt.EventQueue;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

import javax.swing.JTextArea;

/**
 *	This handler publishes the formatted LogRecord to a given JTextArea. One must ensure a new JTextAreaHandlers instance is
 *	put in the application at MOST once.
 *
 *	@see JTextArea
 *	@see Handler
 *	@see ConsoleHandler
 */
public class JTextAreaHandler extends ConsoleHandler {

	/**
	 * The JTextArea where the messages appear
	 */
	private JTextArea myjta;
	
	/**
	 * The format of the time stamp
	 */
	private DateFormat df;
	
    public JTextAreaHandler(JTextArea jta) {
        df = new SimpleDateFormat("dd'/'MM'/'yy' 'HH':'mm':'ss':'SSS");
        myjta = jta;
    }

    @Override
    public void publish(LogRecord record) {

        // The stamp is the record's creation time, so it stays correct even though the text is
        // appended later on another thread.
        final Date d = new Date(record.getMillis());

        // Swing components may only be touched on the event dispatch thread, and publish runs on
        // whatever thread logged, such as the tester's worker.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
           		myjta.append(df.format(d)+": ");
				myjta.append(record.getMessage()+'\n');
            }
        });
    }
}

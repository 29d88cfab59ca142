package landelia.util;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** User interface utility methods, most frequently helpers for working in
    the presence of Swing, javax.swing. */
public class GuiUtils
{
	/** Fix any JComponent to a specific height, in reference to the preferred
	    height for that component.  Minimum and maximum widths are kept. */
	public static void fixHeight(JComponent component) {
        // Use the resize properties alone to _not_ stretch
        // to fill up the grid space.  Instead, take up only natural
        // size.
        Dimension pref = component.getPreferredSize();
        Dimension max = component.getMaximumSize();
        Dimension min = component.getMinimumSize();
        
        // The preferred height becomes both bounds, so layouts that honour minimum and maximum
        // sizes can neither grow nor shrink the component vertically. The widths of the current
        // minimum and maximum are kept as they are.
        int keephi = (int) pref.getHeight();
        
        // Force minimum and maximum height to the preferred height.
        component.setMinimumSize(new Dimension((int)min.getWidth(), keephi));
        component.setMaximumSize(new Dimension((int)max.getWidth(), keephi));
	}
	
	/** Forces BOTH horizontal AND vertical sizes so that they equal the
	    preferred size of this component.  */
	public static void fixSize(JComponent component) {
        // After this, minimum and maximum are set explicitly, so later changes to the content no
        // longer move these bounds.
        component.setMinimumSize(component.getPreferredSize());
        component.setMaximumSize(component.getPreferredSize());
	}
	
	/** Sets the component's preferred width to its maximum allowable width.  */
	public static void expandWidth(JComponent component) {
		// Preferred size width := maximum size width.
        Dimension pref = component.getPreferredSize();
        // Once set, the preferred size is fixed and no longer follows the component's content. A
        // maximum width of 32767 gives a preferred width of 32767.
        pref.width = component.getMaximumSize().width;
        component.setPreferredSize(pref);
	}
	
	/** Sets the component's preferred height to its maximum allowable height.  */
	public static void expandHeight(JComponent com) {
		// Preferred size height := maximum size height.
        Dimension pref = com.getPreferredSize();
        // Same rule as expandWidth, for the height. The preferred width is left as it was.
        pref.height = com.getMaximumSize().height;
        com.setPreferredSize(pref);
	}
	
	/** Set two components to have the same minimum, preferred and maximum
	    heights, preferring the taller of each. */
    public static void matchHeight(JComponent one, JComponent two)
    {
        // Minimum, preferred and maximum are each matched on their own, and only heights change.
        // Heights 20 and 30 give 30 for both components.
        Dimension omin, tmin, opref, tpref, omax, tmax;

        omin = one.getMinimumSize();
        tmin = two.getMinimumSize();
        omin.height = Math.max(omin.height, tmin.height);
        tmin.height = omin.height;
        one.setMinimumSize(omin);
        two.setMinimumSize(tmin);

        opref = one.getPreferredSize();
        tpref = two.getPreferredSize();
        opref.height = Math.max(opref.height, tpref.height);
        tpref.height = opref.height;
        one.setPreferredSize(opref);
        two.setPreferredSize(tpref);

        omax = one.getMaximumSize();
        tmax = two.getMaximumSize();
        omax.height = Math.max(omax.height, tmax.height);
        tmax.height = omax.height;
        one.setMaximumSize(omax);
        two.setMaximumSize(tmax);
    } /* matchHeight() */

    /** Set two components to have the same minimum, preferred and maximum
        widths, preferring the wider of each. */
    public static void matchWidth(JComponent one, JComponent two)
    {
        // Same scheme as matchHeight, for widths. Minimum widths 60 and 90 give 90 for both, and
        // heights stay.
        Dimension omin, tmin, opref, tpref, omax, tmax;

        omin = one.getMinimumSize();
        tmin = two.getMinimumSize();
        omin.width = Math.max(omin.width, tmin.width);
        tmin.width = omin.width;
        one.setMinimumSize(omin);
        two.setMinimumSize(tmin);

        opref = one.getPreferredSize();
        tpref = two.getPreferredSize();
        opref.width = Math.max(opref.width, tpref.width);
        tpref.width = opref.width;
        one.setPreferredSize(opref);
        two.setPreferredSize(tpref);

        omax = one.getMaximumSize();
        tmax = two.getMaximumSize();
        omax.width = Math.max(omax.width, tmax.width);
        tmax.width = omax.width;
        one.setMaximumSize(omax);
        two.setMaximumSize(tmax);
    } /* matchWidth() */


    /** Groups widgets into visually linked groups by matching their widths.
        Chooses the largest of the group's minimum, preferred and maximum
        widths respectively.
      */
    public static void matchWidth(List<? extends Component> components)
    {
        // Widths 80, 120 and 100 in one group all become 120, separately for minimum, preferred
        // and maximum. Heights are untouched, and an empty list changes nothing.
        Dimension min[], pref[], max[];
        int iMin = 0, iPref = 0, iMax = 0;

        min  = new Dimension[components.size()];
        pref = new Dimension[components.size()];
        max  = new Dimension[components.size()];

        // Find widest size of each group.
        for (int i = 0; i < components.size(); i++)
        {
            // The sizes are kept so that the second pass writes back each component's own height
            // along with the group width.
            min[i]  = components.get(i).getMinimumSize();
            pref[i] = components.get(i).getPreferredSize();
            max[i]  = components.get(i).getMaximumSize();
            iMin    = Math.max(iMin,  min[i].width);
            iPref   = Math.max(iPref, pref[i].width);
            iMax    = Math.max(iMax,  max[i].width);
        } /* for */

        // Assign that size to each component so that all can be aligned.
        for (int i = 0; i < components.size(); i++)
        {
            min[i].width  = iMin;
            pref[i].width = iPref;
            max[i].width  = iMax;

            components.get(i).setMinimumSize(min[i]);
            components.get(i).setPreferredSize(pref[i]);
            components.get(i).setMaximumSize(max[i]);
        } /* for */
    }


    
    /** Sets both components to have the same minimum, preferred and maximum
	    sizes, taking the larger width and the larger height of each. */
	public static void matchSize(JComponent one, JComponent two) {
		// Find larger minimum dimension & duplicate.
        Dimension omin, tmin, opref, tpref, omax, tmax;

        // Width and height are chosen independently. 100x20 and 80x30 both become 100x30, for each
        // of minimum, preferred and maximum.
        omin = one.getMinimumSize();
        tmin = two.getMinimumSize();
        omin.width = Math.max(omin.width, tmin.width);
        tmin.width = omin.width;
        omin.height = Math.max(omin.height, tmin.height);
        tmin.height = omin.height;
        one.setMinimumSize(omin);
        two.setMinimumSize(tmin);
        
        opref = one.getPreferredSize();
        tpref = two.getPreferredSize();
        opref.width = Math.max(opref.width, tpref.width);
        tpref.width = opref.width;
        opref.height = Math.max(opref.height, tpref.height);
        tpref.height = opref.height;        
        one.setPreferredSize(opref);
        two.setPreferredSize(tpref);
        
        omax = one.getMaximumSize();
        tmax = two.getMaximumSize();
        omax.width = Math.max(omax.width, tmax.width);
        tmax.width = omax.width;
        omax.height = Math.max(omax.height, tmax.height);
        tmax.height = omax.height;
        one.setMaximumSize(omax);
        two.setMaximumSize(tmax);
	}
	
	/** Pins the maximum height of a JComponent to its preferred height; the
	    maximum width is left practically unbounded. */
	public static void fixMaxHeight(JComponent component) {
		// Maximum size height := preferred size height.
	    // Width can be unbounded.
        Dimension pref = component.getPreferredSize();
        // Any existing maximum width, narrower or wider, is replaced.
        pref.width = 32767;
        component.setMaximumSize(pref);
	}
    
	/** Pins the maximum width of a JComponent to its preferred width; the
	    maximum height is left practically unbounded. */
    public static void fixMaxWidth(JComponent component) {
		// Maximum size width := preferred width.
        // But height can be unbounded.
        Dimension pref = component.getPreferredSize();
        // Any existing maximum height is replaced. The minimum size is not touched.
        pref.height = 32767;
        component.setMaximumSize(pref);
	}
    
    /** Sets **BOTH** the maximum width and the maximum height of a JComponent
        to its preferred size.   Use this when you really want to make sure
        a component does NOT grow on its own - think buttons. */
    public static void fixMaxSize(JComponent component) {
        // Maximum size := preferred size.
        // No stretching at all.
        component.setMaximumSize(component.getPreferredSize());
    }

    /** Create an image icon from an EW resource; null if the resource
        cannot be found. */
    public static ImageIcon loadImageIcon(String resourceName)
    {
        // Get the resource.
        URL uriRes;
        Image img;

        // Only a missing resource returns null.
        uriRes = SysUtils.getEWResource(resourceName);
        if (uriRes == null)
            return null;

        // The ImageIcon constructor waits for the image to load, so a resource that cannot be
        // decoded still yields an icon, just without a usable image.
        img = Toolkit.getDefaultToolkit().createImage(uriRes);
        return new ImageIcon(img);
    }
    

    
    /** Force a constraint on an AWT frame - the user/caller can not size
	    its height or width to be less than specified by the
	    minimumSize argument.
	*/
	public static void fixMinimumFrameSize(JFrame frame,
	                                       final Dimension minimumSize) {
		// Each call adds another listener. Sizes are only raised to the minimum, never lowered.
		final JFrame f = frame;
		
		// Load enforced sizes into listener object.
		f.addComponentListener(new ComponentAdapter() {
			// Copied so the caller can reuse or change its Dimension without moving the enforced
			// minimum.
			private Dimension _size  = (Dimension)minimumSize.clone();
			private JFrame _frame = f;
			
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension cur, r;
								
				cur = _frame.getSize();
				r = (Dimension)cur.clone();
				if (r.width < _size.width)
					r.width = _size.width;
				if (r.height < _size.height)
					r.height= _size.height;
				
				// The setSize below fires another resize event, which then finds nothing to
				// change, so the two cannot loop. The correction comes after the resize, so the
				// frame may briefly show smaller.
				if (!r.equals(cur)) {
					_frame.setSize(r);
					_frame.repaint();
				}
			} /* componentResized() */			
		}); /* new ComponentAdapter() subclass, with instance */
		
		return;
	}
	
	/** Active GUI reading of a password, wrapped inside a JDialog. 
	    Unlike showInputDialog, the password is not turned into a String
	    but returned directly from the password field.
	    @param c - A root component for positioning purposes.
	    @return The raw characters of the password, or null if the dialog
	            was cancelled or closed.   */
    public static char[] showPasswordDialog(Component c)
    {
        final JPasswordField jpf = new JPasswordField(20);
        JOptionPane pane = new JOptionPane(jpf,
                                           JOptionPane.QUESTION_MESSAGE,
                                           JOptionPane.OK_CANCEL_OPTION);
        // createDialog returns a modal dialog, so setVisible(true) below blocks until the dialog
        // is closed.
        JDialog dialog = pane.createDialog(c, "Enter password or PIN");
        
        dialog.setName("dialog.password");
        
        // Moves focus into the password field once the dialog appears, so typing goes there
        // instead of to a button.
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e)
            {
                jpf.requestFocusInWindow();
            }
        });
        
        dialog.setLocationRelativeTo(c);
        dialog.setVisible(true);

        // OK gives 0, which is JOptionPane.OK_OPTION. Cancel gives another Integer, and closing
        // the window gives a non-Integer value; both end in null.
        Object result = pane.getValue();
        if (result instanceof Integer)
        {
            int nresult = ((Integer)result).intValue();
            // The caller owns the returned array and can clear it after use.
            if (0 == nresult)
                return jpf.getPassword();
        }

        return null;
    } /* showPasswordDialog() */
    
    
    
    /** Fetches the system event queue from the default toolkit inside a
        privileged block. */
    public static EventQueue getSystemEventQueue(){
       // The queue is fetched with this class's privileges, so a restrictive policy on the calling
       // code does not block access.
       return AccessController.doPrivileged(new PrivilegedAction<EventQueue>() {
       @Override
       public EventQueue run(){
            return Toolkit.getDefaultToolkit().getSystemEventQueue();
       }});
    }
    
    
    
    /** Blocks until the given flag turns false.  On the event dispatch
        thread the pending events keep being dispatched meanwhile; on any
        other thread it waits on the flag object itself. */
    public static synchronized void block(final AtomicBoolean wait){
        // Synchronized on GuiUtils.class, so concurrent callers take turns. On the event dispatch
        // thread a plain wait would freeze the interface, so events are pumped here until the flag
        // clears.
        if (SwingUtilities.isEventDispatchThread()){
           final EventQueue queue = GuiUtils.getSystemEventQueue();            
           // Posts an empty event every 500 ms so that getNextEvent()
           // wakes up and the flag gets rechecked.
           final TimerTask wakeUp = new TimerTask(){
               @Override
               public void run(){
                    queue.invokeLater(new Runnable(){
                    @Override public void run(){
                        return;
                    }});
               }
           }; /* TimerTask initialization */
          
           // java.util.Timer runs its own non-daemon thread. The finally below cancels it on every
           // exit path; otherwise that thread would outlive the call.
           final Timer t = new Timer();
           // When no other events arrive, a cleared flag may be noticed up to about 500 ms late.
           t.schedule(wakeUp, 500, 500);
          
           // An interruption ends the wait and returns normally, without an exception reaching the
           // caller.
           try{
               while (wait.get()){
                    final AWTEvent event = queue.getNextEvent();
                    // Invocation events, including the timer's no-op, implement ActiveEvent and
                    // run themselves. Events whose source is neither a Component nor a
                    // MenuComponent are dropped.
                    if (event instanceof ActiveEvent){
                        ((ActiveEvent) event).dispatch();
                    }
                   
                    // For anything else, dispatch to its component source.
                    else {
                      final Object source = event.getSource();
                      if (source instanceof Component){
                          ((Component)source).dispatchEvent(event);
                      }
                      else if (source instanceof MenuComponent){
                          ((MenuComponent)source).dispatchEvent(event);
                      }
                    }
               } /* while still waiting */
           } /* try */
           
           catch (InterruptedException e) {}
           finally{ t.cancel(); } // Stop the wake-up timer.
       } /* if in Swing event dispatch thread */
       else {
          try{
            // The flag's setter need not notify, so the wait also ends every 500 ms to recheck it.
            synchronized (wait){
                while (wait.get()){
                    wait.wait(500);
                }
            }
         } catch(InterruptedException e){
             ; // Interrupted: stop waiting.
         }
       } /* if not in Swing thread */
    }
}

/*
 * Last wizard page; it runs the asset copy job in the background and shows the job's messages and
 * progress. initData starts a worker thread that builds the job from the shared data map, starts a
 * half-second Swing timer that polls the job, calls go, and then waits on a monitor until the
 * timer sees the job done and wakes it. The working flag switches the buttons: while it is true
 * only Cancel is offered, and afterwards only Next, relabelled Close, which disposes the dialog.
 * Cancel sets a shared flag and stops the job from a second background thread.
 */
package com.norridex.cumulus.ejp.webalbum.panels;

import com.norridex.common.utils.concurrency.SwingWorker;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ejp.webalbum.worker.CopyAssets;
import com.norridex.cumulus.ui.RecordCollection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class DoWorkPanel extends DefaultWizardPanel
{
  private static final Logger log = Logging.getLogger(DoWorkPanel.class);

  private JList list;
  WizardManager wizardManager;
  /**
   * Starts as true, so Next stays blocked until initData's worker finishes; allowNext and
   * allowCancel both read it.
   */
  boolean working = true;
  private JPanel content;
  private RecordCollection recordCollection;
  private MyListModel dataModel;
  JProgressBar copyMediaProgressBar;
  /**
   * Volatile because the cancel worker writes it and the initData worker thread reads it.
   */
  volatile boolean cancel = false;
  Timer timer;
  /**
   * Volatile because it is assigned on the initData worker thread and read by the cancel worker
   * and by the timer on the event thread.
   */
  volatile CopyAssets copyAssets;
  /**
   * Monitor that the initData worker waits on; stopTimer notifies it once the timer sees that the
   * job is done.
   */
  Object waiter = new Object();

  public DoWorkPanel(WizardManager wizardManager, RecordCollection recordCollection)
  {
    super();
    this.recordCollection = recordCollection;
    this.wizardManager = wizardManager;
    initComponents();
  }

  public void initComponents()
  {
    setLayout(new BorderLayout());

    content = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    content.setLayout(gbl);
    
    dataModel = new MyListModel();
    // Placeholder entry that stays as the first row; later messages are appended below it.
    dataModel.add(bundleHelper.getStringFromBundle("pleasewait.label"));
    
    list = new JList(dataModel);
    list.setCellRenderer(new ListCellRenderer());
    // Disabled so the list only displays messages and takes no selection.
    list.setEnabled(false);
    
    JScrollPane jsp = new JScrollPane(list);
    LayoutHelper.setGridBagConstraintsAndAdd(content, jsp, gbl, gbc, new Insets(10, 10, 0, 10), 0, 0, 1, 1, 1, GridBagConstraints.NORTHWEST, 1.0, 1.0);
    
    copyMediaProgressBar = new JProgressBar();
    copyMediaProgressBar.setStringPainted(true);
    LayoutHelper.setGridBagConstraintsAndAdd(content, copyMediaProgressBar, gbl, gbc, new Insets(10, 10, 10, 10), 0, 1, 1, 1, 2, GridBagConstraints.SOUTH, 1.0, 0.0);
   
    add(content, BorderLayout.CENTER);
  }
 
  /**
   * allowNext and allowCancel return opposite values of working, so Next and Cancel are never
   * offered together; Previous is never allowed.
   */
  public boolean allowNext()
  {
    return !working;
  }

  public boolean allowPrevious()
  {
    return false;
  }

  public boolean allowCancel()
  {
    return working;
  }

  /**
   * The canceling message is appended at once on the event thread. The flag is set and the job
   * stopped on a worker thread; if the job has not been built yet, only the flag is set and
   * initData stops the job after go. finished clears working once construct has returned.
   */
  public Action getCancelAction()
  {
    return new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        appendMessage(bundleHelper.getStringFromBundle("dowork.canceling.label"));
        SwingWorker worker = new SwingWorker()
        {
          public Object construct()
          {
            cancel = true;
            if (copyAssets != null && !copyAssets.isDone())
            {
              copyAssets.stop();
            }
            return null;
          }

          // Runs on the event-dispatching thread.
          public void finished()
          {
            working = false;
          }
        };
        worker.start();
      }
    };
  }

  /**
   * On this page Next is labelled Close, because its action only closes the dialog.
   */
  public String getNextButtonLabel()
  {
    return bundleHelper.getStringFromBundle("defaults.close");
  }

  /**
   * Hides the wizard's dialog and then disposes it.
   */
  public Action getNextAction()
  {
    return new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        wizardManager.getWizardDialog().setVisible(false);
        wizardManager.getWizardDialog().dispose();
      }
    };
  }

  public String getTitleDescription()
  {
    return bundleHelper.getStringFromBundle("dowork.title.description.label");
  }

  public String getTitleHeader()
  {
    return bundleHelper.getStringFromBundle("dowork.title.header.label");
  }

  /**
   * Expects the SETTINGS and PROJECT entries of the shared map to hold a SettingsStore and a
   * ProjectSettings; the casts throw if they hold other types. working is set to true again so the
   * buttons lock while a run is in progress.
   */
  public void initData(final WizardManager wizardManager, final Map data)
  {
    working = true;
    SwingWorker worker = new SwingWorker()
    {
      public Object construct()
      {
        // The job is built off the event thread, with the wizard dialog passed to it.
        copyAssets = new CopyAssets(wizardManager.getWizardDialog(), (SettingsStore)data.get(WebAlbumApplication.SETTINGS),
            (ProjectSettings)data.get(WebAlbumApplication.PROJECT));

        /**
         * Initialise the progress bar range, on the event thread.
         **/
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            copyMediaProgressBar.setMinimum(0);
            copyMediaProgressBar.setMaximum(copyAssets.getLengthOfTask());
            copyMediaProgressBar.setValue(0);
          }
        });

        /**
         * Create a timer.
         */
        timer = new Timer(500, new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            List messages = copyAssets.getMessages();
            appendMessages(messages);
            int val = copyAssets.getCurrent();
            copyMediaProgressBar.setValue(val);
            if (copyAssets.isDone())
            {
              stopTimer();
            }
          }
        });
        timer.start();
        copyAssets.go();
        // A Cancel pressed before the copy existed found nothing to stop, so it is stopped here.
        if (cancel)
        {
          copyAssets.stop();
        }

        /**
         * Now wait for the job to be finished
         */
        synchronized (waiter)
        {
          // Loops because wait can return without a notify and interrupts are swallowed; checking
          // isDone first also covers a job that finished before this point, so the worker never
          // waits for a notify that has already been sent.
          while (copyAssets != null && !copyAssets.isDone())
          {
            try
            {
              waiter.wait();
            }
            catch (InterruptedException e)
            {
            }
          }
        }
        // The canceled message is queued to the event thread, because this code runs on the worker
        // thread.
        if (cancel)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              appendMessage(bundleHelper.getStringFromBundle("dowork.canceled.label"));
            }
          });
        }
        return null;
      }

      // Runs on the event-dispatching thread.
      public void finished()
      {
        // working is cleared before revalidate is called on the manager, so any button state it
        // reads afterwards reflects the finished run.
        appendMessage(bundleHelper.getStringFromBundle("dowork.work.done"));
        working = false;
        wizardManager.revalidate();
      }
    };
    worker.start();
  }

  /**
   * Called from the timer's listener once the job is done. It stops the timer and then notifies
   * every thread waiting on the monitor.
   */
  final void stopTimer()
  {
    /**
     * Stop the progress timer and wake up the waiting worker.
     */
    if (timer != null)
    {
      timer.stop();
    }
    if (waiter != null)
    {
      synchronized (waiter)
      {
        waiter.notifyAll();
      }
    }
  }

  /**
   * Appends each message in list order; a null list adds nothing.
   */
  final void appendMessages(List messages)
  {
    if (messages != null)
    {
      Iterator it = messages.iterator();
      while (it.hasNext())
      {
        String msg = (String)it.next();
        appendMessage(msg);
      }
    }
  }

  /**
   * Every caller shown runs it on the event thread, which matters because it changes the Swing
   * list model.
   */
  final void appendMessage(String message)
  {
    dataModel.add(message);
    // Scrolls the newest row into view; with 3 entries, getCellBounds(2, 2) gives the bounds of
    // the last row.
    list.scrollRectToVisible(list.getCellBounds(dataModel.size() - 1, dataModel.size() - 1));
  }

  /**
   * Left empty: this page puts nothing into the shared map.
   */
  public void store(Map data)
  {
  }

  /**
   * Behaves like the default list renderer, except that an Icon value is drawn as an image without
   * text and any other value is drawn as its text, with null shown as an empty string.
   */
  static private class ListCellRenderer extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setComponentOrientation(list.getComponentOrientation());
      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      if (value instanceof Icon)
      {
        setIcon((Icon)value);
        setText("");
      }
      else
      {
        setIcon(null);
        setText((value == null) ? "" : value.toString());
      }
      setFont(list.getFont());
      setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
      return this;
    }
  }

  private static class MyListModel extends DefaultListModel
  {
    public MyListModel()
    {
      super();
    }

    /**
     * Wrap the behavior of the addElement method inside our specific add method.
     * 
     * @param message
     */
    public void add(String message)
    {
      super.addElement(message);
    }
  }

}

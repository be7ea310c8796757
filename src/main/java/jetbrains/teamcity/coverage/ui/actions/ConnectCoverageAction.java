/*
 * Menu action that lets the user choose which coverage data locations on the current server to
 * load. Running it passes through an authorization wrapper into handleConnect. When no locations
 * are known yet, handleConnect finds or starts a lookup job for the server, shows its progress,
 * and when the job ends either re-enters handleConnect or warns that no data was found. When
 * locations are known, a selection dialog on the UI thread preselects those of the current tree,
 * schedules a load job and may offer to open the coverage view. Every listener callback, and the
 * end of every run, calls invalidate.
 */
package jetbrains.teamcity.coverage.ui.actions;

import java.util.Collection;
import java.util.Collections;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.job.LoadCoverageDataJob;
import jetbrains.teamcity.coverage.internal.job.UpdateAvailableLocationsJob;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.coverage.ui.CoverageSourceDialog;
import jetbrains.teamcity.coverage.ui.view.CoverageView;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.AuthorizationActionWarpper;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.internal.ui.dialogs.OptionalMessageDialog;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectCoverageAction extends Action implements CoveragePlugin.ICoverageDataListener
                                                           , StateChangedListener {

  /**
   * Key under which OptionalMessageDialog remembers that the user turned off the open-view prompt;
   * isSilent reads it.
   */
  private static final String SILENT_KEY = "coverage.dont.ask.open.view.again"; //$NON-NLS-1$

  /**
   * Preference key built from the class name, e.g.
   * jetbrains.teamcity.coverage.ui.actions.ConnectCoverageAction.open.view.again; it stores the
   * last yes/no answer to the prompt, which mustOpen reads.
   */
  private static final String OPEN_PREFERENCE_KEY = String.format("%s.open.view.again", ConnectCoverageAction.class.getName()); //$NON-NLS-1$
  
  private static final String CONNECT_WORKSPACE_TO_COVERAGE_DATA = Messages.ConnectCoverageAction_show_name;
 
  /**
   * No help context is attached to the no-data warning.
   */
  private static final String HELP_ID = null;
  
  /**
   * Each new instance subscribes itself to IDE state changes and to coverage tree changes.
   */
  public ConnectCoverageAction() {
    super.setText(CONNECT_WORKSPACE_TO_COVERAGE_DATA);
    invalidate();
    Activator.getDefault().getIDE().addListener(this);
    CoveragePlugin.getDefault().addTreeListener(this);
  }

  /**
   * Every listener callback, whatever its argument, funnels into invalidate.
   */
  public void locationChanged(@NotNull Collection<ICoverageDataLocation> locations) {
    invalidate();
  }

  public void treeChanging(@Nullable ICoverageTree tree) {
    invalidate();
  }

  public void treeChanged(@Nullable ICoverageTree tree) {
    invalidate();
  }
  
  public void stateChanged(StateChangedEvent event) {
    invalidate();
  }
  
  private void invalidate() {
  }
  
  @Override
  public void run() {
    
    // The work runs inside an inner Action that AuthorizationActionWarpper runs; the finally block
    // calls invalidate even when handleConnect throws.
    new AuthorizationActionWarpper(new Action(){
      @Override
      public void run() {
        try {
          handleConnect();
        } finally {
          invalidate();
        }
      }
    }).run();
    
  }

  private boolean isSilent() {
    
    // Once the user has disabled this optional dialog, isDialogEnabled returns false, so the
    // prompt becomes silent.
    return !OptionalMessageDialog.isDialogEnabled(SILENT_KEY);
    
  }
  
  private boolean mustOpen() {
    
    // True only if an answer was stored and it was yes; with the prompt silenced and no stored
    // answer, the result is false.
    if (Activator.getDefault().getPreferenceStore().contains(OPEN_PREFERENCE_KEY)
        && Activator.getDefault().getPreferenceStore().getBoolean(OPEN_PREFERENCE_KEY)) {
      return true;
    } else {
      return false;
    }
    
    
  }

  protected void promptOpenView(Shell shell) {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // A missing window or page, or a coverage view that is already open, skips both the prompt and
    // the opening.
    if (window != null) {
      if (window.getActivePage() != null) {
        IViewPart view = window.getActivePage().findView(CoverageView.ID);
        if (view == null) {
          //prompt to show coverage view only while it is hidden and the prompt has not been disabled
          
          if (!isSilent()) {
            // Button index 0 is Yes and is also the default; any other result, including a closed
            // dialog, stores false.
            int result = OptionalMessageDialog.open(SILENT_KEY,
                                                    shell,
                                                    Messages.ConnectCoverageAction_dialogs_title,
                                                    null,
                                                    Messages.ConnectCoverageAction_open_view_prompt,
                                                    MessageDialog.QUESTION,
                                                    new String[] {Messages.ConnectCoverageAction_yes_choice, Messages.ConnectCoverageAction_no_choice},
                                                    0); 
            if (result == 0) {
              Activator.getDefault().getPreferenceStore().setValue(OPEN_PREFERENCE_KEY, true);
            }
            else {
              Activator.getDefault().getPreferenceStore().setValue(OPEN_PREFERENCE_KEY, false);
            }
          }
          
          // When the prompt is silent, the answer stored on an earlier run decides whether the
          // view opens.
          if (mustOpen()) {
            try {
              window.getActivePage().showView(CoverageView.ID);
            } catch (PartInitException e) {
              // A view that fails to open is only logged to the plugin log, not shown to the user.
              CoveragePlugin.getDefault().getLog().log(e.getStatus());
            }
          }
        }
      }
    }
  }
  
  private void handleConnect() {
    
    // Locations are fetched from the plugin per server URL; an empty result starts a lookup job
    // before any dialog appears.
    final String serverUrl = CoveragePlugin.getDefault().getServerUrl();
    Collection<ICoverageDataLocation> allLocations = CoveragePlugin.getDefault().getAvailableLocations(serverUrl);
    final Shell shell = UIUtil.getWorkbenchShell();
    
    if (allLocations.isEmpty()) {
      
      final UpdateAvailableLocationsJob availableLocationsJob = getScheduledJob(serverUrl);
      // After the job ends, the locations are read again from the plugin rather than from the job;
      // a non-empty result re-enters handleConnect, which then takes the dialog branch.
      availableLocationsJob.addJobChangeListener(new JobChangeAdapter(){
        
        @Override
        public void done(IJobChangeEvent event) {
          
          Collection<ICoverageDataLocation> locations = CoveragePlugin.getDefault().getAvailableLocations(serverUrl);
          
          if (!locations.isEmpty()) {
            handleConnect();
          } else {
            
            // The warning goes through asyncExec so it opens on the display thread; its
            // description is formatted with the number of builds the job checked.
            shell.getDisplay().asyncExec(new Runnable(){
              
              public void run() {

                int checkedConfigurations = availableLocationsJob.getCheckedBuildCount();
                
                InformationalDialog.openWarning(shell,
                                                Messages.ConnectCoverageAction_dialogs_title,
                                                Messages.ConnectCoverageAction_no_coverage_data_message,
                                                Util.createStatus(Status.OK, String.format(Messages.ConnectCoverageAction_no_coverage_data_description, checkedConfigurations)),
                                                HELP_ID);
              }
            });
          }
        }
      });
      // A job that ended before the listener was added runs again, so that the listener hears it.
      if (availableLocationsJob.getState() == Job.NONE) {
        availableLocationsJob.schedule();
      }
      
      // Shows the job's progress in a dialog over the workbench shell while it runs.
      PlatformUI.getWorkbench().getProgressService().showInDialog(UIUtil.getWorkbenchShell(), availableLocationsJob);
    } else {

      final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
      
      Collection<ICoverageDataLocation> usedLocations;

      // With no loaded tree, the dialog preselects no location.
      if (tree != null) { 
        usedLocations = tree.getLocations();
      } else {
        usedLocations = Collections.<ICoverageDataLocation>emptyList();
      }
      
      //Show dialog that displays available locations and asks user to choose appropriate
      
      Display.getDefault().asyncExec(new Runnable(){

        public void run() {
          
          // Runs from asyncExec on the default display, so the dialog opens on the UI thread,
          // listing all available locations and preselecting those already in use.
          CoverageSourceDialog dlg = new CoverageSourceDialog(shell,
                                                              Messages.ConnectCoverageAction_coverage_source_selection_dialog_title,
                                                              Messages.ConnectCoverageAction_coverage_source_selection_dialog_prompt,
                                                              allLocations,
                                                              usedLocations);
          
          if (dlg.open() == Window.OK) {
            
            Collection<ICoverageDataLocation> selectedLocations = dlg.getLocations(); 
            // The view prompt is queued as a further asyncExec after the selection dialog closes,
            // and only when at least one location was chosen.
            if (!selectedLocations.isEmpty()) {

              shell.getDisplay().asyncExec(new Runnable(){
                public void run() {
                  promptOpenView(shell);
                }
              });
              
            } 
            
            // On OK the load job is scheduled with the dialog's locations, whether or not the
            // selection is empty.
            new LoadCoverageDataJob(dlg.getLocations()).schedule();

          }
        }
      
      });
    }
  }


  /**
   * Reuses a job from the UpdateAvailableLocationsJob family whose server equals the given one, so
   * repeated runs share one lookup per server.
   */
  private UpdateAvailableLocationsJob getScheduledJob(String server) {
    Job []scheduledJobs = Job.getJobManager().find(UpdateAvailableLocationsJob.class);
    if (scheduledJobs != null && scheduledJobs.length > 0) {
      for (Job scheduledJob : scheduledJobs) {
        if (((UpdateAvailableLocationsJob)scheduledJob).getServer().equals(server)) {
          return (UpdateAvailableLocationsJob)scheduledJob;
        }
      }
    }
    // With no matching job, a new one is created and scheduled at once, so the caller gets a job
    // that is queued or running.
    UpdateAvailableLocationsJob job = new UpdateAvailableLocationsJob(server, true);
    job.schedule();
    return job;
  }


  
}

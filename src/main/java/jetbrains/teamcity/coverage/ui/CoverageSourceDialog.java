/*
 * Resizable dialog that lists coverage data locations in a three-column checkbox table (build
 * configuration, build number, start time) and returns the ones the user checked. Locations whose
 * build type id is not found in the Activator snapshot are kept out of the table. The caller
 * passes all available locations plus those already in use, and the ones in use start checked. A
 * toolbar refresh runs UpdateAvailableLocationsJob with an embedded progress bar, and a
 * CoveragePlugin listener replaces the table input when locations change. Once the dialog closes,
 * getLocations gives the set that okPressed captured from the check marks.
 */
package jetbrains.teamcity.coverage.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.util.Finder;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.internal.job.UpdateAvailableLocationsJob;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.ui.StatusUtil;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.compare.CompareViewerPane;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoverageSourceDialog extends TrayDialog implements ISelectionChangedListener {
  private final String myMessage;
  private final String myTitle;
  /**
   * Settings section that lets the dialog keep its size and position between openings; the
   * constructor creates it on first use.
   */
  private IDialogSettings myBoundsSettings;
  /**
   * True only when the constructor had to create the settings section, which makes configureShell
   * center the shell.
   */
  private boolean setDefaultSize;
  private CheckboxTableViewer myViewer;


  /**
   * Progress bar that the update job drives from its own thread. Each call is skipped once the
   * display is disposed; otherwise it is forwarded to the UI thread. An SWTException, such as one
   * from a widget disposed while the dialog closes, is swallowed so it does not reach the job.
   */
  private final class SafeProgressMonitorPart extends ProgressMonitorPart {
    private final Shell myShell;

    private SafeProgressMonitorPart(final Shell shell, final Composite parent, final Layout layout) {
      super(parent, layout);
      myShell = shell;
    }

    public void done() {
      if (myShell.getDisplay().isDisposed()) return;
      // syncExec blocks the job thread until the widget update has run, so progress calls reach
      // the bar in the order they were made.
      myShell.getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            SafeProgressMonitorPart.super.done();
          } catch (SWTException e) {
            // ignore
          }
        }
      });
    }

    public void worked(final int work) {
      if (myShell.getDisplay().isDisposed()) return;
      myShell.getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            SafeProgressMonitorPart.super.worked(work);
          } catch (SWTException e) {
            // ignore
          }
        }
      });
    }

    public void beginTask(final String name, final int totalWork) {
      if (myShell.getDisplay().isDisposed()) return;
      myShell.getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            SafeProgressMonitorPart.super.beginTask(name, totalWork);
          } catch (SWTException e) {
            // ignore
          }
        }
      });
    }

    public void subTask(final String name) {
      if (myShell.getDisplay().isDisposed()) return;
      myShell.getDisplay().syncExec(new Runnable() {
        public void run() {
          try {
            SafeProgressMonitorPart.super.subTask(name);
          } catch (SWTException e) {
            // ignore
          }
        }
      });
    }
  }

  /**
   * Content provider that filters the input once, in inputChanged, and serves the stored array
   * afterwards.
   */
  private final class CoverageSourceContentProvider implements IStructuredContentProvider {
    private ICoverageDataLocation[] myLocations;

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
      // The input must be a Collection of locations; a null input yields an empty table.
      Collection<ICoverageDataLocation> locations = (Collection<ICoverageDataLocation>) newInput;

      ArrayList<ICoverageDataLocation> buffer = new ArrayList<ICoverageDataLocation>();

      if (locations != null) {
        for (ICoverageDataLocation location : locations) {
          // Only locations whose build type is found in the current snapshot are kept for display.
          final BuildType buildType = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), location.getBuildTypeId());
          if (buildType != null) {
            buffer.add(location);
          }
        }
      }
      myLocations = buffer.toArray(new ICoverageDataLocation[buffer.size()]);
    }

    public void dispose() {
    }

    /**
     * Returns the array built by the last inputChanged and ignores the argument, so the provider
     * must be set before setInput.
     */
    public Object[] getElements(final Object inputElement) {
      return myLocations;
    }
  }

  /**
   * Column 0 shows the build type status icon and full name, column 1 the build number and column
   * 2 the start time; any other column gets null.
   */
  private final class CoverageSourceLabelProvider extends LabelProvider implements ITableLabelProvider {
    public Image getColumnImage(final Object element, final int columnIndex) {
      if (element instanceof ICoverageDataLocation) {
        final BuildType buildType = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), ((ICoverageDataLocation)element).getBuildTypeId());

        if (columnIndex == 0 && buildType != null) {
          return StatusUtil.getImage(buildType);
        }
      }
      return null;
    }

    public String getColumnText(final Object element, final int columnIndex) {
      if (element instanceof ICoverageDataLocation) {
        final ICoverageDataLocation location = (ICoverageDataLocation) element;
        final BuildType buildType = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), location.getBuildTypeId());
        switch (columnIndex) {
          case 0:
            // When the snapshot no longer knows the build type, the raw build type id is shown
            // instead of a name.
            return (buildType != null) ? buildType.getFullName() : "No build for build id " + location.getBuildTypeId(); //$NON-NLS-1$
          case 1:
            return location.getBuildNumber();
          case 2:
            // The build time is taken as milliseconds and shown in medium date and time style for
            // the default locale.
            return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM).format(new Date(location.getBuildTime()));
        }
      }
      return null;
    }
  }

  /**
   * Stays empty until okPressed copies the checked rows, so getLocations returns an empty set for
   * a cancelled dialog.
   */
  private Collection<Object> mySelectedBuilds = Collections.emptyList();
  private final Collection<ICoverageDataLocation> myLocations;
  /**
   * Locations already in use; setupViewer checks them after the table is filled.
   */
  private final Collection<ICoverageDataLocation> myUsedLocations;

  /**
   * Column the comparator sorts by: 0 name, 1 build number, 2 start time. The default of 0 matches
   * the name column, which setupViewer sets as the initial sort column.
   */
  private int sortColumn;
  private ProgressMonitorPart progressIndicator;

  /**
   * Stores the inputs and looks up the settings section under a fixed key. If the section has to
   * be created, setDefaultSize marks this as the first opening.
   */
  public CoverageSourceDialog(final Shell shell, final String title, final String message, final Collection<ICoverageDataLocation> locations, final Collection<ICoverageDataLocation> treeLocations) {
    super(shell);
    myLocations = locations;
    myUsedLocations = treeLocations;
    myTitle = title;
    myMessage = message;
    final IDialogSettings globalSettings = CoveragePlugin.getDefault().getDialogSettings();
    myBoundsSettings = globalSettings.getSection("jetbrains.teamcity.coverage.ui.source");
    if (myBoundsSettings == null) {
      myBoundsSettings = globalSettings.addNewSection("jetbrains.teamcity.coverage.ui.source");
      setDefaultSize = true;
    }
  }

  private void setupListeners(final CheckboxTableViewer viewer) {
    final CoveragePlugin.ICoverageDataListener listener = new CoveragePlugin.ICoverageDataListener() {
      public void treeChanging(@Nullable final ICoverageTree tree) {
      }

      public void treeChanged(@Nullable final ICoverageTree tree) {
      }

      // Each change replaces the whole table input on the UI thread, which runs the content
      // provider filter again. The content provider check skips a viewer that has none set.
      public void locationChanged(@NotNull final Collection<ICoverageDataLocation> locations) {
        final HashSet<ICoverageDataLocation> useLocations = new HashSet<ICoverageDataLocation>();


        for (ICoverageDataLocation updatedLocation : locations) {
          for (Object build : mySelectedBuilds) {
            if (build instanceof ICoverageDataLocation && ((ICoverageDataLocation) build).getBuildTypeId().equals(updatedLocation)) {
              useLocations.add(updatedLocation);
            }
          }
        }
        UIUtil.execUI(new Runnable() {
          public void run() {
            if (viewer.getContentProvider() != null) {
              viewer.setInput(locations);
            }
          }
        }, true);
      }
    };
    CoveragePlugin.getDefault().addTreeListener(listener);
    // Removed with the table, so a closed dialog is neither kept nor notified.
    viewer.getControl().addDisposeListener(new DisposeListener() {
      public void widgetDisposed(final DisposeEvent e) {
        CoveragePlugin.getDefault().removeTreeListener(listener);
      }
    });

  }

  /**
   * Builds the pane with the table, the progress bar and a separator, then adds the toolbar and
   * the location listener. setupViewer runs here because it needs getShell(), which already exists
   * when the dialog area is created.
   */
  protected Control createDialogArea(final Composite parent) {
    final Composite root = new Composite(parent, SWT.NONE);
    root.setLayout(new GridLayout(1, false));
    root.setLayoutData(new GridData(GridData.FILL_BOTH));

    final CompareViewerPane body = new CompareViewerPane(root, SWT.BORDER | SWT.FLAT);
    final GridData layoutData = new GridData(GridData.FILL_BOTH);
    body.setLayoutData(layoutData);

    body.setText(myMessage);

    // A check list, so each row carries its own check mark apart from the row selection.
    myViewer = CheckboxTableViewer.newCheckList(body, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    body.setContent(myViewer.getControl());

    setupViewer(myViewer, myLocations, myUsedLocations);


    myViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    myViewer.addSelectionChangedListener(this);

    // The dialog's shell is passed in so the part can reach the display from the job thread.
    progressIndicator = new SafeProgressMonitorPart(getShell(), root, new GridLayout());
    progressIndicator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


    final Label separator = new Label(root, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));


    createActions(body);
    setupListeners(myViewer);
    return root;
  }

  private void createActions(final CompareViewerPane body) {
    final ToolBarManager manager = CompareViewerPane.getToolBarManager(body);

    // Refresh shows the progress bar, runs the update job in the background and hides the bar
    // again when the job finishes.
    manager.add(new Action(Messages.CoverageSourceDialog_refresh_action_name, SharedImages.getImageDescriptorByPath("icons/common/refresh.gif")) { //$NON-NLS-1$
      public void run() {
        progressIndicator.setVisible(true);
        // The progress part is handed to the job as its monitor, which is why
        // SafeProgressMonitorPart forwards its calls to the UI thread.
        final UpdateAvailableLocationsJob updateJob = new UpdateAvailableLocationsJob(CoveragePlugin.getDefault().getServerUrl(), false, progressIndicator);
        updateJob.addJobChangeListener(new JobChangeAdapter() {
          // done may run outside the UI thread and after the dialog has closed. So the shell and
          // display are checked first, and the bar is hidden through asyncExec.
          public void done(final IJobChangeEvent event) {
            if (getShell() != null && getShell().getDisplay() != null && !getShell().getDisplay().isDisposed()) {
              getShell().getDisplay().asyncExec(new Runnable() {
                public void run() {
                  progressIndicator.setVisible(false);
                }
              });
            }
          }
        });
        // Scheduled after the listener is added, so a job that ends at once still hides the bar.
        updateJob.schedule();
      }
    });

    manager.createControl(body);
    manager.update(true);
  }

  /**
   * Sets up three columns, the label and content providers and the comparator, then fills the
   * table and checks the used locations.
   */
  private void setupViewer(final CheckboxTableViewer tableViewer, final Collection<ICoverageDataLocation> availableLocations, final Collection<ICoverageDataLocation> usedLocations) {
    tableViewer.getTable().setHeaderVisible(true);
    tableViewer.getTable().setLinesVisible(true);
    tableViewer.setLabelProvider(new CoverageSourceLabelProvider());

    final TableColumn nameColumn = new TableColumn(tableViewer.getTable(), SWT.LEFT);
    nameColumn.setResizable(true);
    nameColumn.setText(Messages.CoverageSourceDialog_configuration_column_name);
    nameColumn.setWidth(330);
    // The column index given here must match the indices used by the label provider and by the
    // comparator's sortColumn.
    new ColumnListener(tableViewer, nameColumn, 0);

    final TableColumn buildNumberColumn = new TableColumn(tableViewer.getTable(), SWT.CENTER);
    buildNumberColumn.setResizable(true);
    buildNumberColumn.setText(Messages.CoverageSourceDialog_build_column_name);
    buildNumberColumn.setWidth(50);
    new ColumnListener(tableViewer, buildNumberColumn, 1);

    final TableColumn dateColumn = new TableColumn(tableViewer.getTable(), SWT.CENTER);
    dateColumn.setResizable(true);
    dateColumn.setText(Messages.CoverageSourceDialog_started_column_name);
    dateColumn.setWidth(150);
    new ColumnListener(tableViewer, dateColumn, 2);

    tableViewer.setContentProvider(new CoverageSourceContentProvider());
    // Sorts by the column chosen in sortColumn, but only when both rows' build types are found in
    // the snapshot.
    tableViewer.setComparator(new ViewerComparator() {
      public int compare(final Viewer viewer, final Object e1, final Object e2) {
        if (e1 instanceof ICoverageDataLocation && e2 instanceof ICoverageDataLocation) {
          final BuildType buildType1 = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), ((ICoverageDataLocation) e1).getBuildTypeId());
          final BuildType buildType2 = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), ((ICoverageDataLocation) e2).getBuildTypeId());

          // If either build type is missing, the default label-based comparison of
          // ViewerComparator is used instead.
          if (buildType1 != null && buildType2 != null) {

            int sortOrder;

            if (sortColumn == 0) {
              sortOrder = buildType1.getFullName().compareTo(buildType2.getFullName());
            } else if (sortColumn == 1) {
              // Build numbers are compared as numbers, so 9 sorts before 10, whereas as text 10
              // would come first.
              final Long long1 = Long.valueOf(((ICoverageDataLocation) e1).getBuildNumber());
              final Long long2 = Long.valueOf(((ICoverageDataLocation) e2).getBuildNumber());
              sortOrder = long1.compareTo(long2);
            } else {
              sortOrder = (new Date(((ICoverageDataLocation) e1).getBuildTime())).compareTo(new Date(((ICoverageDataLocation) e2).getBuildTime()));
            }

            // With SWT.DOWN the order is ascending (A before B, 9 before 10), and SWT.UP reverses
            // it.
            if (SWT.UP == ((CheckboxTableViewer) viewer).getTable().getSortDirection()) {
              return -sortOrder;
            } else {
              return sortOrder;
            }
          }
        }
        return super.compare(viewer, e1, e2);
      }
    });

    tableViewer.getTable().setSortColumn(nameColumn);
    tableViewer.getTable().setSortDirection(SWT.DOWN);

    // Must follow setContentProvider, because the provider builds its rows in inputChanged.
    tableViewer.setInput(availableLocations);

    // Check marks are applied in a later UI event, after the rows exist. A used location filtered
    // out of the input has no row and so cannot be checked.
    getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        tableViewer.setCheckedElements(usedLocations.toArray());
      }
    });
  }

  /**
   * Registers itself on its column when constructed. A header click makes that column the sort
   * column, flips the direction, stores the index in the dialog's sortColumn and refreshes so the
   * comparator runs again.
   */
  private class ColumnListener extends SelectionAdapter {
    private final CheckboxTableViewer viewer;
    private final TableColumn column;
    private final int index;

    ColumnListener(final CheckboxTableViewer viewer, final TableColumn column, final int columnIndex) {
      this.viewer = viewer;
      this.column = column;
      this.index = columnIndex;
      column.addSelectionListener(this);
    }

    public void widgetSelected(final SelectionEvent e) {
      int direction;
      // The flip starts from the table's current direction even when a different column is
      // clicked: with the name column sorted DOWN, clicking the build column sorts it UP. An unset
      // direction becomes DOWN.
      switch (viewer.getTable().getSortDirection()) {
        case SWT.UP:
          direction = SWT.DOWN;
          break;
        case SWT.DOWN:
          direction = SWT.UP;
          break;
        default:
          direction = SWT.DOWN;
          break;
      }
      viewer.getTable().setSortColumn(column);
      viewer.getTable().setSortDirection(direction);
      sortColumn = index;
      viewer.refresh();
    }
  }

  /**
   * Sets the title, a 570 by 300 minimum size and a help context. The shell is centered only on
   * first use, when no bounds have been saved yet.
   */
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(myTitle);
    newShell.setMinimumSize(570, 300);

    if (setDefaultSize) {
      UIUtil.center(newShell);
    }
    PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, "jetbrains.teamcity.coverage.ui.source");
  }

  /**
   * Adds SWT.RESIZE to whatever style the caller asks for, so the dialog can always be resized.
   */
  protected void setShellStyle(int newShellStyle) {
    super.setShellStyle(newShellStyle | SWT.RESIZE);
  }

  /**
   * Returning this section lets the JFace Dialog save and restore the shell bounds between
   * openings.
   */
  protected IDialogSettings getDialogBoundsSettings() {
    return myBoundsSettings;
  }

  /**
   * The check marks must be read before super.okPressed closes the dialog and disposes the table.
   */
  protected void okPressed() {
    mySelectedBuilds = Arrays.asList(myViewer.getCheckedElements());
    super.okPressed();
  }

  @NotNull
  public Collection<ICoverageDataLocation> getLocations() {
    final HashSet<ICoverageDataLocation> out = new HashSet<ICoverageDataLocation>();
    for (Object checked : mySelectedBuilds) {
      if (checked instanceof ICoverageDataLocation) {
        out.add((ICoverageDataLocation) checked);
      }
    }
    return out;
  }

  /**
   * Registered as the table's selection listener but has no body; check marks are read only in
   * okPressed.
   */
  public void selectionChanged(final SelectionChangedEvent event) {

  }
}

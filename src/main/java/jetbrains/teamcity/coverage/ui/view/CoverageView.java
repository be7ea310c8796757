/*
 * Shows the plugin's current coverage tree as rows in a five-column tree viewer, with a wrapping
 * link above it that holds either the tree's summary or the reason there are no rows.
 * createPartControl builds the link, the viewer, the open-class wiring and two tool-bar toggles,
 * then registers the view as a tree listener and calls showTree once. showTree first rebuilds
 * myUnmatched by asking every workspace Java project for each class, and then sets the viewer
 * input and picks the message. The content provider ignores the viewer input and reads the tree
 * from the plugin on every call, filtering rows through isHidden. isHidden depends on the
 * hide-unmatched setting and on myUnmatched being current. dispose detaches the tree listener,
 * every state listener and the handler that createPartControl attached.
 */
package jetbrains.teamcity.coverage.ui.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.coverage.ui.CoverageUISettings;
import jetbrains.teamcity.coverage.ui.JavaCoverageDecorator;
import jetbrains.teamcity.coverage.ui.handlers.OpenClassHandler;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of the coverage tree's packages and classes, with a line above it that gives the
 * summary of the whole tree or says why there is nothing to show.
 */
public class CoverageView extends ViewPart implements CoveragePlugin.ICoverageDataListener {
  /**
   * The id under which the workbench shows this view; the tests open it by this id.
   */
  public static final String ID = "org.jetbrains.coverage.views.CoverageView"; //$NON-NLS-1$
  private static final String CONNECT_COMMAND_ID = "jetbrains.teamcity.coverage.commands.connect"; //$NON-NLS-1$
  private static final String FILTER_COMMAND_ID = "jetbrains.teamcity.coverage.commands.filterByWorkspace"; //$NON-NLS-1$
  private static final String FILTER_STATE_ID = "jetbrains.teamcity.coverage.ui.states.filterByWorkspace"; //$NON-NLS-1$
  private static final String HIDE_ANNOTATION_COMMAND_ID = "jetbrains.teamcity.coverage.commands.hideAnnotation"; //$NON-NLS-1$
  private static final String HIDE_ANNOTATION_STATE_ID = "jetbrains.teamcity.coverage.ui.states.hideAnnotation"; //$NON-NLS-1$

  /**
   * Column headers in display order; createPartControl gives index 0 left alignment and width 300,
   * and every other column right alignment and width 120.
   */
  private static final String[] COLUMNS = { Messages.CoverageView_element_column_name, Messages.CoverageView_classes_column_name,
    Messages.CoverageView_methods_column_name, Messages.CoverageView_lines_column_name, Messages.CoverageView_blocks_column_name };

  private Link myMessage;
  private TreeViewer myTreeViewer;
  private OpenClassHandler myOpenClassHandler;
  /**
   * Each command state that addToggle listens to, paired with its listener, so that dispose can
   * detach all of them.
   */
  private final HashMap<State, IStateListener> myStateListeners = new HashMap<State, IStateListener>();

  /** Qualified names of the tree's classes that no Java project of the workspace holds. */
  private final HashSet<String> myUnmatched = new HashSet<String>();

  /** The tree's nodes, but for unmatched classes and the packages they leave empty while the filter is on. */
  private final ITreeContentProvider myContentProvider = new ITreeContentProvider() {
    // Top-level rows are the children of a null parent, so the roots pass through the same
    // filtering as every other level.
    public Object[] getElements(final Object input) {
      return getChildren(null);
    }

    // Reads the plugin's tree on each call rather than the viewer input, so rows follow whatever
    // tree is current; returns an empty array when there is no tree.
    public Object[] getChildren(@Nullable final Object parent) {
      final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
      final ArrayList<ICoverageData> out = new ArrayList<ICoverageData>();
      if (tree != null) {
        for (final ICoverageData child : tree.children((ICoverageData) parent)) {
          if (!isHidden(child)) {
            out.add(child);
          }
        }
      }
      return out.toArray();
    }

    public Object getParent(final Object element) {
      return null;
    }

    // Builds the full filtered child list. With the filter on, isHidden calls this for packages,
    // so a package stays only while some descendant class is visible; a package that holds only
    // unmatched classes reports no children and is itself hidden.
    public boolean hasChildren(final Object element) {
      return getChildren(element).length > 0;
    }

    public void dispose() {
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
  };

  @Override
  public void createPartControl(final Composite parent) {
    // One column: the link at the top takes only its own height, and the tree fills the rest.
    parent.setLayout(new GridLayout(1, false));
    myMessage = new Link(parent, SWT.WRAP);
    myMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    // The only anchor the link ever gets is the configure hyperlink shown when there is no tree,
    // so any selection runs the connect command.
    myMessage.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        executeCommand(CONNECT_COMMAND_ID);
      }
    });

    myTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
    myTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    myTreeViewer.getTree().setHeaderVisible(true);
    for (int i = 0; i < COLUMNS.length; i++) {
      final TreeColumn column = new TreeColumn(myTreeViewer.getTree(), i == 0 ? SWT.LEFT : SWT.RIGHT);
      column.setText(COLUMNS[i]);
      column.setWidth(i == 0 ? 300 : 120);
    }
    myTreeViewer.setContentProvider(myContentProvider);
    myTreeViewer.setLabelProvider(new CoverageViewLabelProvider());

    // The handler is activated on this view's site, so the double-click and the context menu below
    // both reach it through executeCommand rather than by calling it directly.
    myOpenClassHandler = new OpenClassHandler(myTreeViewer);
    getSite().getService(IHandlerService.class).activateHandler(OpenClassHandler.COMMAND_ID, myOpenClassHandler);
    myTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(final DoubleClickEvent event) {
        executeCommand(OpenClassHandler.COMMAND_ID);
      }
    });
    final MenuManager menu = new MenuManager();
    menu.add(new Action(Messages.CoverageView_open_class_action_name) {
      @Override
      public void run() {
        executeCommand(OpenClassHandler.COMMAND_ID);
      }
    });
    myTreeViewer.getTree().setMenu(menu.createContextMenu(myTreeViewer.getTree()));

    // Both toggles start from the saved settings.
    final CoverageUISettings settings = CoveragePlugin.getDefault().getUISettings();
    addToggle(FILTER_COMMAND_ID, FILTER_STATE_ID, Messages.HideUnmatchedDataAction_name, settings.isHideUnmatched());
    addToggle(HIDE_ANNOTATION_COMMAND_ID, HIDE_ANNOTATION_STATE_ID, null, settings.isHideAnnotation());

    // Registers for tree changes, then renders the tree that is current now.
    CoveragePlugin.getDefault().addTreeListener(this);
    showTree();
  }

  /**
   * A check box in the view's tool bar that runs the toggle command and mirrors its state, which
   * starts from the saved setting.
   */
  private void addToggle(@NotNull final String commandId, @NotNull final String stateId, @Nullable final String text, final boolean value) {
    // The command and state ids must be declared for this command; the code does not check that
    // getState found a state.
    final Command command = getSite().getService(ICommandService.class).getCommand(commandId);
    final State state = command.getState(stateId);
    final Action action = new Action(text, IAction.AS_CHECK_BOX) {
      @Override
      public void run() {
        executeCommand(commandId);
      }
    };
    // Without explicit text, the action uses the command's declared name; if getName throws, the
    // error is logged and the action stays without text.
    if (text == null) {
      try {
        action.setText(command.getName());
      } catch (final Exception e) {
        CoveragePlugin.getDefault().getLog().error(e.getMessage(), e);
      }
    }
    action.setChecked(value);
    getViewSite().getActionBars().getToolBarManager().add(action);
    // The state is set before the listener is added, so this initial value does not call
    // stateChanged and does not write the setting back.
    state.setValue(Boolean.valueOf(value));
    // Whatever changes the command state afterwards, the check box follows it and stateChanged
    // applies the new value.
    final IStateListener listener = new IStateListener() {
      public void handleStateChange(final State changed, final Object oldValue) {
        final boolean on = Boolean.TRUE.equals(changed.getValue());
        action.setChecked(on);
        stateChanged(stateId, on);
      }
    };
    state.addListener(listener);
    myStateListeners.put(state, listener);
  }

  /**
   * Only two toggles are added, so any state id other than the filter's is handled as the
   * hide-annotation state.
   */
  private void stateChanged(@NotNull final String stateId, final boolean on) {
    final CoverageUISettings settings = CoveragePlugin.getDefault().getUISettings();
    if (FILTER_STATE_ID.equals(stateId)) {
      // The setting is saved before showTree, because isHidden and the message both read it.
      settings.setHideUnmatched(on);
      showTree();
    } else {
      settings.setHideAnnotation(on);
      if (on) {
        CoveragePlugin.getDefault().getEditorSupport().hideAnnotations();
      } else {
        CoveragePlugin.getDefault().getEditorSupport().showAnnotations();
      }
    }
  }

  /**
   * Failures are logged rather than thrown, so the link, double-click, menu and tool-bar callbacks
   * never propagate an exception.
   */
  private void executeCommand(@NotNull final String commandId) {
    try {
      getSite().getService(IHandlerService.class).executeCommand(commandId, null);
    } catch (final Exception e) {
      CoveragePlugin.getDefault().getLog().error(e.getMessage(), e);
    }
  }

  /**
   * Filter off hides nothing. A class is hidden only if its name is in myUnmatched. A container is
   * hidden when no child survives, which recurses through hasChildren. A class is judged by its
   * own name, while its nested classes are filtered separately as its children.
   */
  private boolean isHidden(@NotNull final ICoverageData node) {
    if (!CoveragePlugin.getDefault().getUISettings().isHideUnmatched()) {
      return false;
    }
    if (!node.isContainer()) {
      return myUnmatched.contains(node.getQualifiedName());
    }
    return !myContentProvider.hasChildren(node);
  }

  /** Shows the current tree, and above it its summary or why there is no row. */
  private void showTree() {
    final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
    // Must come before setInput: setInput makes the viewer ask the content provider, and the
    // content provider reads myUnmatched through isHidden.
    findUnmatched(tree);
    myTreeViewer.setInput(tree);
    final boolean filter = CoveragePlugin.getDefault().getUISettings().isHideUnmatched();
    // No tree gives the link with the configure anchor. A tree with no visible rows gives a
    // message that depends on the filter. Otherwise the four percentages are shown, and when the
    // filter is on and, for example, one class is unmatched, a second line reports that one class
    // is hidden.
    if (tree == null) {
      setMessage(String.format(Messages.CoverageView_no_data_no_configuration_selected_message_pattern,
        String.format("<a>%s</a>", Messages.CoverageView_configure_hyperlink_name))); //$NON-NLS-1$
    } else if (myContentProvider.getElements(tree).length == 0) {
      setMessage(filter ? Messages.CoverageView_no_data_hide_checked : Messages.CoverageView_no_data_hide_unchecked);
    } else {
      String text = String.format(Messages.CoverageView_summary_pattern, JavaCoverageDecorator.format(tree.getClassPercent()),
        JavaCoverageDecorator.format(tree.getMethodPercent()), JavaCoverageDecorator.format(tree.getLinePercent()),
        JavaCoverageDecorator.format(tree.getBlockPercent()));
      if (filter && !myUnmatched.isEmpty()) {
        text = String.format("%s\n%s", text, String.format(Messages.CoverageView_unmatched_pattern, myUnmatched.size())); //$NON-NLS-1$
      }
      setMessage(text);
    }
  }

  private void setMessage(@NotNull final String text) {
    myMessage.setText(text);
    // The wrapped text can change the link's height, so the parent lays out again and the tree is
    // resized.
    myMessage.getParent().layout(true);
  }

  private void findUnmatched(@Nullable final ICoverageTree tree) {
    // Cleared first, so a missing tree leaves the set empty; a JavaModelException stops the walk
    // and leaves only the classes found before it.
    myUnmatched.clear();
    if (tree != null) {
      try {
        findUnmatched(tree, tree.roots(), JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects());
      } catch (final JavaModelException e) {
        CoveragePlugin.getDefault().getLog().log(e.getStatus());
      }
    }
  }

  private void findUnmatched(@NotNull final ICoverageTree tree, @NotNull final ICoverageData[] nodes, @NotNull final IJavaProject[] projects) throws JavaModelException {
    outer: for (final ICoverageData node : nodes) {
      if (!node.isContainer()) {
        for (final IJavaProject project : projects) {
          // Nested names are looked up in dotted form, so demo.Greeter$Style is queried as
          // demo.Greeter.Style, while the set keeps the $ form that isHidden compares against.
          if (project.findType(node.getQualifiedName().replace('$', '.')) != null) {
            // A class that some project holds is skipped together with its nested classes, so
            // these never enter the set.
            continue outer;
          }
        }
        myUnmatched.add(node.getQualifiedName());
      }
      // Packages and unmatched classes are walked down to their children.
      findUnmatched(tree, tree.children(node), projects);
    }
  }

  @Override
  public void setFocus() {
    myTreeViewer.getControl().setFocus();
  }

  @Override
  public void dispose() {
    CoveragePlugin.getDefault().removeTreeListener(this);
    for (final Map.Entry<State, IStateListener> entry : myStateListeners.entrySet()) {
      entry.getKey().removeListener(entry.getValue());
    }
    myOpenClassHandler.dispose();
    super.dispose();
  }

  /**
   * Hands the update to UIUtil.execUI, and the disposal check skips it once the view's widgets are
   * gone; the tree argument is not used.
   */
  public void treeChanging(@Nullable final ICoverageTree tree) {
    UIUtil.execUI(new Runnable() {
      public void run() {
        if (!myMessage.isDisposed()) {
          setMessage(Messages.CoverageView_loading_stage_message);
        }
      }
    });
  }

  /**
   * showTree reads the tree from the plugin rather than using the argument.
   */
  public void treeChanged(@Nullable final ICoverageTree tree) {
    UIUtil.execUI(new Runnable() {
      public void run() {
        if (!myMessage.isDisposed()) {
          showTree();
        }
      }
    });
  }

  /**
   * The view shows no locations, so a location change needs no update.
   */
  public void locationChanged(@NotNull final Collection<ICoverageDataLocation> locations) {
  }
}

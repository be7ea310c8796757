/*
 * Draws TeamCity coverage annotations onto open Java compilation-unit editors and shows an
 * "outdated" banner when the coverage may not match the file. The constructor registers three
 * listeners: editor opened, coverage tree changed and workspace files changed. Each one posts its
 * work to the UI thread, where it feeds setupAnnotationsFor and setupContentDescriptionFor. Every
 * annotation added is recorded per annotation model in myAnnotations, so it can be removed before
 * it is redrawn or when hideAnnotations runs. The outdated check runs in a background Job and
 * posts its text back to the UI thread, and dispose unregisters the listeners.
 */
package jetbrains.teamcity.coverage.ui;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.JdtUtil;
import jetbrains.teamcity.core.ReflectionUtil;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.coverage.Constants;
import jetbrains.teamcity.coverage.CoveragePlugin;
import jetbrains.teamcity.coverage.ICoverageDataLocation;
import jetbrains.teamcity.coverage.model.ICoverageData;
import jetbrains.teamcity.coverage.model.ICoverageTree;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.util.PartListenerAdapter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitDocumentProvider;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.WorkbenchPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaCoverageEditorSupport {
  /**
   * Registered on myWindow's part service; stays null when no workbench window was active at
   * construction.
   */
  private IPartListener2 myPartListener;
  private CoveragePlugin.ICoverageDataListener myTreeListener;
  private IResourceChangeListener myResourceListener;
  // The window whose part service got myPartListener, so dispose removes it there.
  private IWorkbenchWindow myWindow;

  /**
   * Coverage marker tied to the ICoverageData it was drawn from, so that two markers for the same
   * data compare equal whatever their type or text.
   */
  private final class TeamCityCoverageAnnotation extends Annotation {
    private final ICoverageData myData;

    private TeamCityCoverageAnnotation (@NotNull final ICoverageData data, @NotNull final String type, final boolean isPersistent, @NotNull final String text) {
      super(type, isPersistent, text);
      myData = data;
    }

    @Override
    public boolean equals (final Object obj) {
      // Equal only to another marker of this type with equal data; anything else falls back to
      // Annotation's own equals.
      if (obj instanceof TeamCityCoverageAnnotation) {
        return myData.equals(((TeamCityCoverageAnnotation) obj).myData);
      }

      return super.equals(obj);
    }
  }

  /**
   * Captures the active window once; if there is none, no listener is registered and nothing is
   * ever drawn by this instance.
   */
  public JavaCoverageEditorSupport () {
    final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    myWindow = activeWorkbenchWindow;
    if (activeWorkbenchWindow != null) {
      myPartListener = new PartListenerAdapter() {
        @Override
        public void partVisible (@NotNull final IWorkbenchPartReference partRef) {
        }

        public void partOpened (@NotNull final IWorkbenchPartReference partRef) {
          // The hide setting is read at event time, so toggling it takes effect without
          // re-registering listeners.
          if (CoveragePlugin.getDefault().getUISettings().isHideAnnotation()) { return; }

          // Deferred to the UI thread so that the opened editor is set up after the current part
          // event completes.
          Display.getDefault().asyncExec(new Runnable() {
            public void run () {
              setupAnnotationsFor(partRef);
              setupContentDescriptionFor(partRef);
            }
          });
        }
      };
      activeWorkbenchWindow.getPartService().addPartListener(myPartListener);

      myTreeListener = new CoveragePlugin.ICoverageDataListener() {
        public void treeChanging (@Nullable final ICoverageTree tree) {
        }

        public void treeChanged (@Nullable final ICoverageTree tree) {
          // Any tree change redraws every open Java editor, unless annotations are hidden.
          if (CoveragePlugin.getDefault().getUISettings().isHideAnnotation()) { return; }

          Display.getDefault().asyncExec(new Runnable() {
            public void run () {
              showAnnotations();
            }
          });          
        }

        public void locationChanged (@NotNull final Collection<ICoverageDataLocation> locations) {
        }
      };
      CoveragePlugin.getDefault().addTreeListener(myTreeListener);

      // Collects the changed files from the delta, then hands only the editors showing them to the
      // UI thread for redrawing.
      myResourceListener = new IResourceChangeListener() {
        public void resourceChanged (final IResourceChangeEvent event) {
          if (CoveragePlugin.getDefault().getUISettings().isHideAnnotation()) { return; }

          try {
            final IResourceDelta delta = event.getDelta();
            if (delta != null) {
              final HashSet<IFile> buffer = new HashSet<IFile>();
              delta.accept(new IResourceDeltaVisitor() {
                public boolean visit (final IResourceDelta delta) {
                  // Descends into a container only when it is neither derived nor a team-private
                  // member, which prunes build output and VCS metadata folders.
                  if (delta.getResource () instanceof IContainer) return isChanged(delta.getResource());

                  if (IResource.FILE == delta.getResource().getType()) {
                    buffer.add((IFile) delta.getResource ());
                  }

                  // Files have no children, and any other resource is ignored, so the visitor goes
                  // no deeper.
                  return false;
                }

                private boolean isChanged (@NotNull final IResource resource) {
                  return !resource.isDerived() && !resource.isTeamPrivateMember();
                }
              });

              if (!buffer.isEmpty()) {
                Display.getDefault().asyncExec(new Runnable() {
                  public void run () {
                    // Identity conversion that widens IEditorReference to IWorkbenchPartReference
                    // so that the collection overloads below accept it.
                    final Collection<IWorkbenchPartReference> editors = CollectionsUtil.convertCollection(UIUtil.findWorkbenchEditors(buffer), new Converter<IWorkbenchPartReference, IEditorReference>() {
                      public IWorkbenchPartReference createFrom (@NotNull final IEditorReference source) {
                        return source;
                      }
                    });

                    setupContentDescriptionFor(editors);
                    setupAnnotationsFor(editors);
                  }
                });
              }
            }
          } catch (CoreException e) { CoveragePlugin.getDefault().getLog().log(e.getStatus()); }
        }
      };
      ResourcesPlugin.getWorkspace().addResourceChangeListener(myResourceListener);

      // The listeners stay registered even when hidden; only the first drawing is skipped.
      if (CoveragePlugin.getDefault().getUISettings().isHideAnnotation()) { return; }

      Display.getDefault().asyncExec(new Runnable() {
        public void run () {
          showAnnotations();
        }
      });      
    }
  }

  private void setupAnnotationsFor (@NotNull final Collection<IWorkbenchPartReference> partRefs) {
    setupAnnotationsFor(partRefs.toArray(new IWorkbenchPartReference[partRefs.size()]));
  }

  /**
   * getPart(false) does not restore parts, so editors that were never instantiated are skipped;
   * only JDT compilation-unit editors are handled.
   */
  private void setupAnnotationsFor (@NotNull final IWorkbenchPartReference... partRefs) {
    for (final IWorkbenchPartReference partRef : partRefs) {
      final IWorkbenchPart partIn = partRef.getPart(false);

      if (partIn instanceof CompilationUnitEditor) {
        final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
        if (tree != null) {
          // Posted once more so that the document and annotation model are read on the UI thread
          // after the current event.
          Display.getDefault().asyncExec(new Runnable() {
            public void run () {
              final IEditorInput input = ((CompilationUnitEditor)partIn).getEditorInput();
              final CompilationUnitDocumentProvider documentProvider = (CompilationUnitDocumentProvider) ((CompilationUnitEditor)partIn).getDocumentProvider();
              final ICompilationUnit cu = documentProvider.getWorkingCopy(input);
              final IAnnotationModel model = documentProvider.getAnnotationModel(input);
              // Removes this class's earlier markers from the model first, so repeated redraws
              // don't stack duplicates.
              discardAnnotations(model);

              try {
                // The file's main type is annotated first; every other type name in the unit is
                // then annotated, and the main type is skipped so it isn't drawn twice.
                final String mainFqn = getFQN(partRef);
                setupAnnotationsFor(partIn, tree, input, model, mainFqn);

                for (final String fqn : JdtUtil.getAllTypeNames(cu).keySet()) {
                  if (!mainFqn.equals(fqn)) {
                    setupAnnotationsFor(partIn, tree, input, model, fqn);
                  }
                }
              } catch (final JavaModelException e) {
                CoveragePlugin.getDefault().getLog().log(Util.createStatus(e));
              }
            }
          });
        } else {
          // With no coverage tree loaded, every held marker in every model is removed.
          hideAnnotations();
        }
      }
    }
  }

  /**
   * Qualified name of the editor's working-copy type, or null when the part is not a Java editor.
   */
  private String getFQN (@NotNull final IWorkbenchPartReference partRef) throws JavaModelException {
    final IWorkbenchPart partIn = partRef.getPart(false);
    if (partIn instanceof CompilationUnitEditor) {
      final IEditorInput input = ((CompilationUnitEditor)partIn).getEditorInput();
      final CompilationUnitDocumentProvider documentProvider = (CompilationUnitDocumentProvider) ((CompilationUnitEditor)partIn).getDocumentProvider();
      final ICompilationUnit cu = documentProvider.getWorkingCopy(input);
      return JdtUtil.getQualifiedName(cu);
    }

    return null;
  }

  /**
   * Workspace resource behind the editor's working copy, or null for any other part.
   */
  private IResource getResource (@NotNull final IWorkbenchPartReference partRef) throws JavaModelException {
    final IWorkbenchPart partIn = partRef.getPart(false);
    if (partIn instanceof CompilationUnitEditor) {
      final IEditorInput input = ((CompilationUnitEditor)partIn).getEditorInput();
      final CompilationUnitDocumentProvider documentProvider = (CompilationUnitDocumentProvider) ((CompilationUnitEditor)partIn).getDocumentProvider();
      final ICompilationUnit cu = documentProvider.getWorkingCopy(input);
      return cu.getCorrespondingResource();
    }

    return null;
  }

  private void setupContentDescriptionFor (@NotNull final Collection<IWorkbenchPartReference> partRefs) {
    setupContentDescriptionFor(partRefs.toArray(new IWorkbenchPartReference[partRefs.size()]));
  }

  /**
   * For each annotation model, the markers this class added to it; discardAnnotations and
   * hideAnnotations remove only these.
   */
  private final Map<IAnnotationModel, Collection<Annotation>> myAnnotations = new HashMap<IAnnotationModel, Collection<Annotation>>();

  /**
   * A null array is ignored; otherwise the sync check runs in a background Job, and only Java
   * editors get a banner.
   */
  private void setupContentDescriptionFor (@Nullable final IWorkbenchPartReference... partRefs) {
    if (partRefs == null) return;

    new Job("Update TeamCity Coverage Data status") {
      @Override
      protected IStatus run (final IProgressMonitor monitor) {
        for (final IWorkbenchPartReference partRef : partRefs) {
          final IWorkbenchPart partIn = partRef.getPart(false);
          if (partIn instanceof CompilationUnitEditor) {
            if (isContentOutdated(partRef, monitor)) {
              setContentDescription(partRef, "TeamCity Code Coverage is outdated.");
            } else {
              // An empty text clears any earlier banner.
              setContentDescription(partRef, "");
            }
          }
        }

        return Status.OK_STATUS;
      }
    }.schedule();
  }

  /**
   * Reports outdated when the file is out of sync with the repository, or when its revision is
   * newer than any coverage build. Example: with a revision time of 150 ms and build start times
   * of 200 and 100, the 100 build makes the result true.
   */
  private boolean isContentOutdated (@NotNull final IWorkbenchPartReference partRef, @NotNull final IProgressMonitor monitor) {
    final ICoverageTree tree = CoveragePlugin.getDefault().getTree();
    // Without a coverage tree there is nothing to be outdated.
    if (tree == null) return false;

    try {
      final IResource content = getResource(partRef);
      if (content == null) return false;

      // refresh failures are ignored; the cached sync state is used instead
      try {
        Activator.getDefault().getProvider().getSubscriber().refresh(new IResource[] { content }, IResource.DEPTH_ZERO, monitor);
      } catch (final Exception ignored) {
      }

      final SyncInfo syncinfo = Activator.getDefault().getProvider().getSubscriber().getSyncInfo(content);
      if (syncinfo == null) return false; // resource is not managed by the subscriber
      if (syncinfo.getKind() != SyncInfo.IN_SYNC) {
        return true; // local content differs from the repository
      }

      if (syncinfo instanceof ITCSyncInfo) {
        final Date revisionDate = ((ITCSyncInfo)syncinfo).getRevisionDate(monitor);
        if (revisionDate != null) {
          // coverage is outdated if any location's build started before the revision
          for (final ICoverageDataLocation location : tree.getLocations()) {
            // getBuildTime is treated as milliseconds since the epoch.
            final Date buildStartDate = new Date(location.getBuildTime());
            if (revisionDate.after(buildStartDate)) {
              return true;
            }
          }
        }
      }
    } catch (final Exception e) {
      // Any failure counts as "not outdated" and is logged to debug output only.
      Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
      return false;
    }


    return false;
  }

  /**
   * Marshals to the UI thread and calls setContentDescription through reflection, since
   * WorkbenchPart declares it protected.
   */
  private void setContentDescription (@NotNull final IWorkbenchPartReference partRef, @NotNull final String text) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run () {
        try {
          final IWorkbenchPart part = partRef.getPart(false);
          if (part instanceof WorkbenchPart) {
            if (!StringUtil.isEmptyOrSpaces(text)) {
              // Non-blank text is padded, so "outdated." becomes "\n  outdated.\n ", which sets it
              // off from the editor title; blank text clears the description.
              ReflectionUtil.invoke(WorkbenchPart.class, part, void.class, "setContentDescription", new Object[] { String.format("\n  %s\n ", text) });
            } else {
              ReflectionUtil.invoke(WorkbenchPart.class, part, void.class, "setContentDescription", new Object[] { "" });
            }
          }
        } catch (final Throwable t) {
          Debug.getInstance().log(Debug.DEBUG_PLATFORM, t);
        }
      }
    });
  }

  /**
   * Adds one marker per covered line of the given type. A BadLocationException ends the loop for
   * this type only; markers already added stay in place and stay held.
   */
  private void setupAnnotationsFor (final IWorkbenchPart part, final ICoverageTree tree, final IEditorInput input, final IAnnotationModel model, final String fqn) {
    final ICoverageData data = tree.getCoverageData(fqn);
    if (data != null) {
      final IDocument document = ((CompilationUnitEditor)part).getDocumentProvider().getDocument(input);

      try {
        for (int i = 0; i <= document.getNumberOfLines(); i++) {
          final ICoverageData.Status status = data.getLineStatus(i);
          if (status != null) {
            final int offset = document.getLineOffset(i - 1);
            final int length = document.getLineLength(i - 1);

            final Annotation coverageAnnotation = createAnnotation(status, data);
            model.addAnnotation(coverageAnnotation, new Position(offset, length));
            // Recorded so that the next redraw or hideAnnotations can remove exactly this marker.
            hold(model, coverageAnnotation);
          }
        }
      } catch (BadLocationException e) {
        CoveragePlugin.getDefault().getLog().log(Util.createStatus(e));
      }
    }
  }

  public void hideAnnotations () {
    // Iterates over a copy because discardAnnotations removes entries from myAnnotations, and
    // changing the live map while iterating it would throw ConcurrentModificationException.
    for (final Map.Entry<IAnnotationModel, Collection<Annotation>> entry : new HashMap<IAnnotationModel, Collection<Annotation>>(myAnnotations).entrySet()) {
      discardAnnotations(entry.getKey());
    }
  }

  /**
   * Creates the model's set on first use.
   */
  private void hold (final IAnnotationModel model, final Annotation annotation) {
    Collection<Annotation> annotations = myAnnotations.get(model);
    if (annotations == null) {
      annotations = new HashSet<Annotation>();
      myAnnotations.put(model, annotations);
    }

    annotations.add(annotation);
  }

  private void discardAnnotations (final IAnnotationModel model) {
    final Collection<Annotation> annotations = myAnnotations.get(model);
    if (annotations != null) {
      for (final Annotation annotation : annotations) {
        model.removeAnnotation(annotation);
      }
    }

    // The model's entry is dropped even if nothing was held for it.
    myAnnotations.remove(model);
  }

  @Nullable
  private Annotation createAnnotation (@NotNull final ICoverageData.Status status, @NotNull final ICoverageData data) {
    if (ICoverageData.Status.FULL == status) {
      return new TeamCityCoverageAnnotation(data, Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_FULL_TYPE, true, Messages.JavaCoverageEditorSupport_full_covered_editor_hint);
    } else if (ICoverageData.Status.PARTIAL == status) {
      return new TeamCityCoverageAnnotation(data, Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_PARTIAL_TYPE, true, Messages.JavaCoverageEditorSupport_partial_covered_editor_hint);
    } else if (ICoverageData.Status.NONE == status) {
      return new TeamCityCoverageAnnotation(data, Constants.JETBRAINS_TEAMCITY_COVERAGE_JAVA_NONE_TYPE, true, Messages.JavaCoverageEditorSupport_no_coverage_editor_hint);
    }

    return null;
  }

  /**
   * Redraws markers and refreshes the outdated banner for every open Java editor, one reference at
   * a time.
   */
  public void showAnnotations () {
    for (final IEditorReference editorRef : getOpenedJavaEditors()) {
      setupAnnotationsFor(editorRef);
      setupContentDescriptionFor(editorRef);
    }
  }

  @NotNull
  private Collection<IEditorReference> getOpenedJavaEditors () {
    // Filters the open editors by the JDT compilation-unit editor ID.
    return UIUtil.getWorkbenchEditors(new String[] { JavaUI.ID_CU_EDITOR });
  }

  /**
   * Unregisters the listeners; markers already drawn in editors are not removed here.
   */
  public void dispose () {
    if (myResourceListener != null) {
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(myResourceListener);
    }

    CoveragePlugin.getDefault().removeTreeListener(myTreeListener);

    if (myPartListener != null) {
      myWindow.getPartService().removePartListener(myPartListener);
    }
  }
}

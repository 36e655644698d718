/*
 * An Eclipse editor that shows a digilib image, found through an index-meta file or a TextGrid
 * URI, with a navigation panel beside it, and writes the image's parameters back when saved.
 * createPartControl builds a scrolled two-column grid, creates a DigiImageParameter, wraps it in a
 * DigiImage or TextGridDigiImage, and only then registers the part with the shared
 * DigilibLinkEditorObservable. Notifications arriving through update either mark the editor dirty
 * and re-layout, or swap the mouse cursor. doSave serializes the image's parameters to a workspace
 * file or a file-store location, and otherwise falls back to doSaveAs. The two save-as paths first
 * re-target the editor input and then call doSave, so the choice of branch in doSave follows from
 * the new input.
 */
package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiNav;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.ImageLayout;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.Messages;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.TextGridDigiImage;
import de.velnevio.mpiwg.itgroup.indexMeta.Utils.ParseIndexMeta;

import info.textgrid.lab.core.model.TGContentType;
import info.textgrid.lab.core.model.TextGridObject;
import info.textgrid.lab.core.model.TextGridProject;
import info.textgrid.lab.core.swtutils.AdapterUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.jdom.JDOMException;

/**
 * Observes the shared observable for image and cursor changes, and supplies its site id as the
 * contributor id for the tabbed property sheet.
 */
public class DigilibLinkEditorPart extends EditorPart implements Observer, ITabbedPropertySheetPageContributor {

    private Composite mainComposite;
    private ScrolledComposite sc;

    /**
     * Both limits are 1000 and are handed to the DigiImageParameter as dh and dw.
     */
    private static final int SIZE_DH = 1000;
    private static final int SIZE_DW = 1000;
    private TabbedPropertySheetPage propertySheetPage = null;

    /**
     * Stays null until createPartControl builds it, so doSave does nothing for an editor whose
     * image never loaded.
     */
    private DigiImageParameter dp = null;

    /**
     * Value reported by isDirty; update sets it to true and a successful save clears it through
     * setDirty(false).
     */
    private boolean dirty;

    private IDigiImage digiImage;

    /**
     * Target project for new TextGrid objects; it must be set through setTextGridProject before
     * saveAsTextGridObject, which passes it to getNewObjectInstance and to the dialog message.
     */
    private TextGridProject textGridProject;

    /**
     * Holds the image under an ImageLayout and fills the first cell of the two-column grid.
     */
    private Composite imageComposite;

    /** the cursor made for the last cursor notification, disposed when replaced or at dispose. */
    private Cursor shownCursor;

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Nothing has been built to save when control creation stopped early.
        if (dp == null)
            return;
        // Inputs backed by the workspace adapt to IFile; the parameters are first written to
        // memory so setContents gets one complete stream.
        IFile file = (IFile) AdapterUtils.getAdapter(getEditorInput(), IFile.class);
        if (file != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                digiImage.getParameter().save(outputStream);
                file.setContents(new ByteArrayInputStream(outputStream
                        .toByteArray()), true, true, monitor);
                // Cleared only after setContents returns; on a CoreException the editor stays
                // dirty.
                setDirty(false);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e,
                        "de.velnevio.mpiwg.itgroup.digilib.core");
            }
        } else if (getEditorInput() instanceof FileStoreEditorInput) {
            // Inputs created by saveAsLocalFile take this branch.
            URI targetURI = ((FileStoreEditorInput) getEditorInput()).getURI();
            try {
                IFileStore store = EFS.getStore(targetURI);
                // The stream is closed whether or not the parameters could be written. If save or
                // close throws, the editor stays dirty.
                try (OutputStream outputStream = store.openOutputStream(EFS.NONE,
                        monitor)) {
                    digiImage.getParameter().save(outputStream);
                }
                setDirty(false);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e,
                        "de.velnevio.mpiwg.itgroup.digilib.core");
            } catch (IOException e) {
                // A write or close failure becomes an error status that is both logged and shown
                // to the user.
                StatusManager.getManager().handle(
                        new Status(IStatus.ERROR,
                                "de.velnevio.mpiwg.itgroup.digilib.core", NLS.bind(
                                        "save failed", //$NON-NLS-1$
                                        targetURI, e.getLocalizedMessage()), e),
                        StatusManager.LOG | StatusManager.SHOW);
            }
        } else {
            // An input that is neither an IFile nor a file store has no target, so the user is
            // asked for one.
            doSaveAs();
        }

    }

    @Override
    public void doSaveAs() {
        // Button indices are 0 for the TextGrid repository, 1 for a local file and 2 for cancel;
        // index 1 is the default button.
        MessageDialog dial = new MessageDialog(this.getSite().getShell(),
                "save as title", null, Messages.DiglibLinkEditor_Save_As_What,
                MessageDialog.QUESTION_WITH_CANCEL,
                new String[]{Messages.DiglibLinkEditor_TextGridRep,
                        Messages.DiglibLinkEditor_Local_File,
                        Messages.DiglibLinkEditor_Cancel}, 1);
        int choice = dial.open();

        // Cancel, or any other return value, falls to the default branch and saves nothing.
        switch (choice) {
            case 0 :
                saveAsTextGridObject(true);
                break;
            case 1 :
                saveAsLocalFile();
                break;
            default :
                break;
        }

    }

    /**
     * When newObject is true a fresh object is always created; when false, the object adapted from
     * the current file input is reused and the title prompt appears only if no such object exists.
     * In both cases the save itself runs in a background Job.
     */
    public void saveAsTextGridObject(boolean newObject) {
        TextGridObject object = null;
        if (getEditorInput() instanceof IFileEditorInput) {
            object = (TextGridObject) AdapterUtils
                    .getAdapter(((IFileEditorInput) getEditorInput())
                            .getFile(), TextGridObject.class);
        }
        // Example: newObject false with an IFileEditorInput that adapts to a TextGridObject skips
        // the dialog and saves that same object.
        if (object == null || newObject) {
            object = TextGridObject.getNewObjectInstance(textGridProject,
                    TGContentType.of("application/x-digilib-json"));
            InputDialog dialog;
            dialog = new InputDialog(getSite().getShell(), Messages.DiglibLinkEditor_Save_as_TextGrid_Title,
                    NLS.bind(Messages.DiglibLinkEditor_Save_to_Target_Project,
                            textGridProject), "", new IInputValidator() { //$NON-NLS-1$
                        public String isValid(String newText) {
                            // Blank or whitespace-only titles are rejected, so the dialog cannot
                            // be confirmed until the title has a non-space character.
                            if (newText == null || newText.trim().isEmpty())
                                return Messages.DigilibLinkEditor_Title_Validation_Warning;
                            else
                                return null;
                        }
                    });
            if (dialog.open() == IDialogConstants.CANCEL_ID)
                return;
            object.setTitle(dialog.getValue().trim());
            // The editor input is switched before the Job is scheduled, so the doSave inside the
            // Job sees the new object's input.
            IEditorInput input = (IEditorInput) AdapterUtils.getAdapter(object,
                    IEditorInput.class);
            setInputWithNotify(input);
        }
        new Job(NLS.bind(Messages.DiglibLinkEditor_Saving_x, object)) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                doSave(monitor);
                // Cancel status reflects only the monitor; save errors are handled inside doSave
                // and still end in OK.
                if (monitor.isCanceled())
                    return Status.CANCEL_STATUS;
                else
                    return Status.OK_STATUS;
            }
        }.schedule();
    }

    public void saveAsLocalFile() {
        FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
        dialog.setText(Messages.DiglibLinkEditor_SaveImportSpecAsTitle);
        // Null means the dialog was cancelled, and nothing changes.
        String path = dialog.open();
        if (path != null) {
            // A file: URI resolves through EFS to a local store, and the resulting
            // FileStoreEditorInput sends doSave into its file-store branch.
            URI uri = new File(path).toURI();
            try {
                FileStoreEditorInput input = new FileStoreEditorInput(
                        EFS.getStore(uri));
                setPartName(input.getName());
                setInputWithNotify(input);
                doSave(new NullProgressMonitor());
            } catch (CoreException e) {
                StatusManager.getManager().handle(e,
                        "de.velnevio.mpiwg.itgroup.digilib.core");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
     * org.eclipse.ui.IEditorInput)
     */
    @Override
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException {
        // No check is made here; createPartControl later casts the input to
        // DigilibLinkEditorInput, so the input must be of that type.
        setInput(input);
        setSite(site);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.EditorPart#isDirty()
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
     */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    public void createPartControl(Composite frame) {

        // The scrolled composite lets the grid, including the image sized by SIZE_DH and SIZE_DW,
        // be larger than the editor area.
        sc = new ScrolledComposite(frame, SWT.H_SCROLL | SWT.V_SCROLL);
        mainComposite = new Composite(sc, SWT.NONE);

        // Two columns of unequal width: the image cell first, and DigiNav, created later, in the
        // second.
        GridLayout mainLayout = new GridLayout(2, false);
        mainComposite.setLayout(mainLayout);

        // The image goes into imageComposite, where overlays lie on top of it; the navigation
        // comes beside it.
        Layout imgLayout = new ImageLayout();
        imageComposite = new Composite(mainComposite, SWT.NONE);

        imageComposite.setLayout(imgLayout);

        sc.setContent(mainComposite);

        DigilibLinkEditorInput input = (DigilibLinkEditorInput) getEditorInput();
        String path = "";

        sc.layout();
        sc.getSize();

        // Any type other than INDEX_META or TEXTGRID returns here, leaving an empty view, dp null
        // and the part unregistered from the observable.
        if (input.getType() == DigilibLinkEditorInput.INDEX_META) {
            ParseIndexMeta im;
            try {
                // A parse, read or workspace failure prints the trace and returns with the same
                // empty, unregistered part.
                im = new ParseIndexMeta(input.getFile());
            } catch (JDOMException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (CoreException e) {
                e.printStackTrace();
                return;
            }

            try {
                path = im.getImagePath();
                if (path == null)
                    return;
                // Removes every occurrence of the prefix; for example "/mpiwg/online/permanent/a"
                // becomes "/permanent/a".
                path = path.replace("/mpiwg/online", "");
                dp = new DigiImageParameter(path);
                dp.setType(input.getType());
                dp.setDh(SIZE_DH);
                dp.setDw(SIZE_DW);
                digiImage = new DigiImage(imageComposite, SWT.BORDER, dp);
            } catch (JDOMException e) {
                e.printStackTrace();
                return;
            }
        } else if (input.getType() == DigilibLinkEditorInput.TEXTGRID) {
            path = input.getUri().toASCIIString();
            // A parameter already carried by the input is reused, otherwise a fresh one is built
            // from the URI; in both cases type and sizes are then overwritten.
            dp = input.getParameter();
            if (dp == null)
                dp = new DigiImageParameter(path);
            dp.setType(input.getType());
            dp.setDh(SIZE_DH);
            dp.setDw(SIZE_DW);

            // The session id from the input is handed to the TextGrid image.
            digiImage = new TextGridDigiImage(imageComposite, SWT.BORDER, dp,
                    input.getSid());

        } else
            return;

        DigiImageController digiImageController = new DigiImageController(
                digiImage);

        // Created after the image composite, so it lands in the second grid column.
        new DigiNav(mainComposite, SWT.NONE, digiImageController);

        // The image becomes the site's selection provider, and selecting itself gives the tabbed
        // property page its input.
        this.getSite().setSelectionProvider(digiImage);

        // IDigiImage selection provides page
        this.digiImage.setSelection(new StructuredSelection(digiImage));

        // needed to initiate scrollbars
        sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // With both expand flags set, the content is stretched to the viewport whenever the
        // viewport is larger than the minimum size.
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        sc.layout();

        // add observer to react to changes
        DigilibLinkEditorObservable.INSTANCE.addObserver(this);
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
        // A closed editor leaves the observable, so later changes no longer reach its widgets.
        DigilibLinkEditorObservable.INSTANCE.deleteObserver(this);
        // Releases the native cursor that update created last.
        if (shownCursor != null)
            shownCursor.dispose();
        super.dispose();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument type selects the action and anything else is ignored; there is no check
        // that the image belongs to this editor, so every open editor reacts to every image
        // notification.
        if (IDigiImage.class.isInstance(arg)) {
            // do some updates..
            mainComposite.pack();
            // Recomputed after pack so the scroll range follows the new image size.
            sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            sc.layout();
            // The event fires directly here, whereas setDirty routes it through a UIJob.
            dirty = true;
            firePropertyChange(IEditorPart.PROP_DIRTY);
            // Refreshed only if a property page has been requested through getAdapter.
            if (propertySheetPage != null) {
                propertySheetPage.refresh();
            }

        } else if (Integer.class.isInstance(arg)) {
            // The value is used as an SWT cursor style such as SWT.CURSOR_HAND; SWT rejects
            // unknown styles, and the catch then keeps the current cursor.
            int cursor = ((Integer) arg).intValue();
            try {
                Cursor newCursor = new Cursor(mainComposite.getDisplay(),
                        cursor);
                mainComposite.setCursor(newCursor);
                // The old cursor is disposed only after the new one is set, so the control never
                // holds a disposed cursor.
                if (shownCursor != null)
                    shownCursor.dispose();
                shownCursor = newCursor;
            } catch (Exception e) {
                // ignore illegal cursors
            }
        }

    }

    /**
     * Null before createPartControl, or when the image could not be loaded.
     */
    public IDigiImage getDigiImage() {
        return digiImage;
    }

    @Override
    public String getContributorId() {
        // Property contributions must be registered under this editor's site id to appear on its
        // tabbed page.
        return this.getSite().getId();
    }

    /**
     * Each request creates a new page, and only the latest one is kept in propertySheetPage for
     * refresh.
     */
    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) {
        if (adapter == IPropertySheetPage.class) {
            propertySheetPage = new TabbedPropertySheetPage(this);
            return propertySheetPage;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Can be called from the background save Job: the flag is stored at once, and the PROP_DIRTY
     * event is delivered later on the UI thread by a system job that stays hidden from the
     * progress view.
     */
    void setDirty(boolean dirty) {
        this.dirty = dirty;
        UIJob uiJob = new UIJob("Set dirty") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                firePropertyChange(PROP_DIRTY);
                return Status.OK_STATUS;
            }
        };
        uiJob.setSystem(true);
        uiJob.schedule();
    }

    public void setTextGridProject(TextGridProject project) {
        textGridProject = project;
    }

}

/*
 * An Eclipse editor that shows a digilib image, taken from an index-meta file or a TextGrid URI,
 * next to a navigation panel, and saves the image parameters held in dp. createPartControl places
 * both the image and DigiNav directly in a scrolled two-column grid, then joins the shared
 * DigilibLinkEditorObservable. update reacts to image notifications by re-laying out and marking
 * the editor dirty, and to Integer notifications by changing the cursor. doSave writes dp to a
 * workspace file or a file-store location, or asks for a target through doSaveAs. The save-as
 * helpers replace the editor input before calling doSave, and that input decides where the data
 * goes.
 */
package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiNav;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;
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
 * Receives image and cursor changes as an Observer, and keys the tabbed property sheet to its site
 * id.
 */
public class DigilibLinkEditorPart_new extends EditorPart implements Observer,
        ITabbedPropertySheetPageContributor {

    private Composite mainComposite;
    private ScrolledComposite sc;

    private static final int SIZE_DH = 1000;
    /**
     * Both limits are 1000; they are handed to the DigiImageParameter as dh and dw.
     */
    private static final int SIZE_DW = 1000;
    private TabbedPropertySheetPage propertySheetPage = null;

    /**
     * Null until createPartControl sets it; doSave returns at once while it is null.
     */
    private DigiImageParameter dp = null;

    private boolean dirty;

    /**
     * Flag returned by isDirty(); set by update and by setDirty.
     */
    private boolean isDirty;

    private IDigiImage digiImage;

    /**
     * Project used by saveAsTextGridObject for new objects; it must be set through
     * setTextGridProject first.
     */
    private TextGridProject textGridProject;

    /** the cursor made for the last cursor notification, disposed when replaced or at dispose. */
    private Cursor shownCursor;

    @Override
    public void doSave(IProgressMonitor monitor) {
        if (dp == null)
            return;
        // An input that adapts to IFile is saved into the workspace; dp is written to memory first
        // so setContents receives the whole content as one stream.
        IFile file = (IFile) AdapterUtils.getAdapter(getEditorInput(), IFile.class);
        if (file != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                dp.save(outputStream);
                file.setContents(new ByteArrayInputStream(outputStream
                        .toByteArray()), true, true, monitor);
                // Reached only when setContents succeeds, so a CoreException leaves the editor
                // dirty.
                setDirty(false);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e,
                        "de.velnevio.mpiwg.itgroup.digilib.core");
            }
        } else if (getEditorInput() instanceof FileStoreEditorInput) {
            // FileStoreEditorInput is what saveAsLocalFile installs before calling doSave.
            URI targetURI = ((FileStoreEditorInput) getEditorInput()).getURI();
            try {
                IFileStore store = EFS.getStore(targetURI);
                // The stream is closed on every path. If an exception is thrown, the editor stays
                // dirty.
                try (OutputStream outputStream = store.openOutputStream(EFS.NONE,
                        monitor)) {
                    dp.save(outputStream);
                }
                setDirty(false);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e,
                        "de.velnevio.mpiwg.itgroup.digilib.core");
            } catch (IOException e) {
                // Write and close failures become an ERROR status that is logged and shown.
                StatusManager.getManager().handle(
                        new Status(IStatus.ERROR,
                                "de.velnevio.mpiwg.itgroup.digilib.core", NLS.bind(
                                        "save failed", //$NON-NLS-1$
                                        targetURI, e.getLocalizedMessage()), e),
                        StatusManager.LOG | StatusManager.SHOW);
            }
        } else {
            // With no usable target, the user is asked to choose one.
            doSaveAs();
        }

    }

    @Override
    public void doSaveAs() {
        // TODO implement Save as dialog
        MessageDialog dial = new MessageDialog(this.getSite().getShell(),
                "save as title", null, "save as what", MessageDialog.QUESTION_WITH_CANCEL,
                new String[]{"XX", "yy", "zz"}, 1);
        int choice = dial.open();

        // Index 0 saves as a new TextGrid object and index 1 as a local file; cancel or any other
        // value does nothing.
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
     * newObject true always creates a new object and asks for its title; false reuses the
     * TextGridObject adapted from the current file input and prompts only when there is none. The
     * write runs in a background Job.
     */
    public void saveAsTextGridObject(boolean newObject) {
        TextGridObject object = null;
        if (getEditorInput() instanceof IFileEditorInput) {
            object = (TextGridObject) AdapterUtils
                    .getAdapter(((IFileEditorInput) getEditorInput())
                            .getFile(), TextGridObject.class);
        }
        if (object == null || newObject) {
            object = TextGridObject.getNewObjectInstance(textGridProject,
                    TGContentType.of("application/x-digilib-json"));
            InputDialog dialog;
            dialog = new InputDialog(getSite().getShell(), "XX",
                    NLS.bind("XXX", textGridProject), "", new IInputValidator() { //$NON-NLS-1$
                        public String isValid(String newText) {
                            // Titles that are null, empty or only spaces are refused; the accepted
                            // title is trimmed before use.
                            if (newText == null || newText.trim().isEmpty())
                                return "Messages.ImportExportPart_Title_Validation_Warning";
                            else
                                return null;
                        }
                    });
            if (dialog.open() == IDialogConstants.CANCEL_ID)
                return;
            object.setTitle(dialog.getValue().trim());
            // The new input is installed before the Job starts, so doSave inside the Job works
            // against it.
            IEditorInput input = (IEditorInput) AdapterUtils.getAdapter(object,
                    IEditorInput.class);
            setInputWithNotify(input);
        }
        new Job(NLS.bind("Messages.ImportExportPart_Saving_x", object)) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                doSave(monitor);
                // Only monitor cancellation changes the result; errors are reported inside doSave.
                if (monitor.isCanceled())
                    return Status.CANCEL_STATUS;
                else
                    return Status.OK_STATUS;
            }
        }.schedule();
    }

    public void saveAsLocalFile() {
        FileDialog fileDialog = new FileDialog(getSite().getShell(),
                SWT.SAVE);
        // Restricts the dialog to the digilib JSON content type, using its extension prefixed with
        // a dot and its description as the filter name.
        fileDialog.setFilterExtensions(new String[]{"."
                + TGContentType.getContentType("application/x-digilib-json")
                        .getExtension()});
        fileDialog.setFilterNames(new String[]{TGContentType
                .getContentType("application/x-digilib-json").getDescription()});
        fileDialog.setText("Messages.ImportExportPart_SaveImportSpecAsTitle"); //$NON-NLS-1$
        String path = fileDialog.open();
        // A null path means the dialog was cancelled, and nothing changes.
        if (path != null) {
            // The chosen path becomes a local file store; the new FileStoreEditorInput makes
            // doSave take its file-store branch.
            URI uri = new File(path).toURI();
            try {
                FileStoreEditorInput input = new FileStoreEditorInput(
                        EFS.getStore(uri));
                // The tab title is set to the file name before the input is replaced.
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
        // Input and site are only stored; createPartControl later casts the input to
        // DigilibLinkEditorInput.
        setInput(input);
        setSite(site);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.EditorPart#isDirty()
     */
    @Override
    public boolean isDirty() {
        return isDirty;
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

        // Scrolling lets the grid exceed the editor area when the image is large.
        sc = new ScrolledComposite(frame, SWT.H_SCROLL | SWT.V_SCROLL);
        mainComposite = new Composite(sc, SWT.NONE);

        // Two columns: the image is created first and fills the first cell, and DigiNav takes the
        // second.
        GridLayout imageLayout = new GridLayout(2, false);
        mainComposite.setLayout(imageLayout);

        sc.setContent(mainComposite);

        DigilibLinkEditorInput input = (DigilibLinkEditorInput) getEditorInput();
        String path = "";
        // Only INDEX_META and TEXTGRID build an image; other types return with dp null and no
        // observer registered.
        if (input.getType() == DigilibLinkEditorInput.INDEX_META) {
            ParseIndexMeta im;
            try {
                // Any failure to read or parse the file prints the trace and leaves the part
                // empty.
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
                // Every occurrence of the prefix is removed, e.g. "/mpiwg/online/permanent/a"
                // becomes "/permanent/a".
                path = path.replace("/mpiwg/online", "");
                dp = new DigiImageParameter(path);
                dp.setType(input.getType());
                dp.setDh(SIZE_DH);
                dp.setDw(SIZE_DW);
                digiImage = new DigiImage(mainComposite, SWT.BORDER, dp);
            } catch (JDOMException e) {
                e.printStackTrace();
                return;
            }
        } else if (input.getType() == DigilibLinkEditorInput.TEXTGRID) {
            path = input.getUri().toASCIIString();
            // A new parameter is always built from the URI, then given the input type and the
            // fixed sizes.
            dp = new DigiImageParameter(path);
            dp.setType(input.getType());
            dp.setDh(SIZE_DH);
            dp.setDw(SIZE_DW);
            // The session id from the input travels with the TextGrid image.
            digiImage = new TextGridDigiImage(mainComposite,SWT.BORDER ,dp, input.getSid());
        } else
            return;

        DigiImageController digiImageController = new DigiImageController(
                digiImage);

        new DigiNav(mainComposite, SWT.NONE, digiImageController);

        // The image serves as the selection provider, and selecting itself feeds the tabbed
        // property page.
        this.getSite().setSelectionProvider(digiImage);

        // IDigiImage selection provides page
        this.digiImage.setSelection(new StructuredSelection(digiImage));

        // needed to initiate scrollbars
        sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Both expand flags stretch the content to fill any viewport larger than its minimum size.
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
        // Frees the native cursor last created by update.
        if (shownCursor != null)
            shownCursor.dispose();
        super.dispose();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the argument type is checked, not which image sent it, so every open editor marks
        // itself dirty on any image notification.
        if (IDigiImage.class.isInstance(arg)) {
            // do some updates..
            mainComposite.pack();
            // The minimum size is recomputed after pack so the scrollbars match the new content.
            sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            sc.layout();
            isDirty = true;
            // The event is fired directly, while setDirty defers it to the UI thread.
            firePropertyChange(IEditorPart.PROP_DIRTY);
            // A refresh happens only once a property page has been created.
            if (propertySheetPage != null) {
                propertySheetPage.refresh();
            }

        } else if (Integer.class.isInstance(arg)) {
            // The Integer is taken as an SWT cursor style; SWT throws on unknown styles, and the
            // catch then keeps the old cursor.
            int cursor = ((Integer) arg).intValue();
            try {
                Cursor newCursor = new Cursor(mainComposite.getDisplay(),
                        cursor);
                mainComposite.setCursor(newCursor);
                // The previous cursor is disposed only after the new one is installed.
                if (shownCursor != null)
                    shownCursor.dispose();
                shownCursor = newCursor;
            } catch (Exception e) {
                // ignore illegal cursors
            }
        }

    }

    @Override
    public String getContributorId() {
        // Tabbed property contributions are matched against this editor's site id.
        return this.getSite().getId();
    }

    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) {
        // Each call creates a new page, and propertySheetPage keeps only the last one for
        // refresh.
        if (adapter == IPropertySheetPage.class) {
            // Each request creates a new page, and only the latest one is kept for refresh in
            // update.
            propertySheetPage = new TabbedPropertySheetPage(this);
            return propertySheetPage;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Sets both flags immediately and sends PROP_DIRTY later on the UI thread through a hidden
     * system job, which lets the background save Job call it.
     */
    void setDirty(boolean dirty) {
        this.dirty = dirty;
        this.isDirty = dirty;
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

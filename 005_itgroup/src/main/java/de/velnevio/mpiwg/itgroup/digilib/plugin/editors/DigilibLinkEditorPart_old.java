/*
 * Shows a digilib image inside an Eclipse editor, built either from an index-meta file in the
 * workspace or from a TextGrid URI. createPartControl chooses the image class by input type and
 * places it in a scrolled two-column grid beside a DigiNav panel, which drives the image through a
 * DigiImageController. Once the image is built, the part registers with a shared observable.
 * update then handles two kinds of change: an image argument re-lays out the view, marks the part
 * dirty and refreshes the property page, while an Integer argument swaps the cursor.
 */
package de.velnevio.mpiwg.itgroup.digilib.plugin.editors;

import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageController;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiImageParameter;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.DigiNav;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.IDigiImage;
import de.velnevio.mpiwg.itgroup.digilib.digiImage.TextGridDigiImage;
import de.velnevio.mpiwg.itgroup.indexMeta.Utils.ParseIndexMeta;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.jdom.JDOMException;

public class DigilibLinkEditorPart_old  extends EditorPart implements Observer, ITabbedPropertySheetPageContributor {
	/**
	 * Requested height and width, set on the image parameters in both input branches.
	 */
	private static final int SIZE_DH = 1000;
	private static final int SIZE_DW = 1000;
	private Composite mainComposite;
	private ScrolledComposite sc;
	/**
	 * Set to true by update when an image changes; nothing in this class sets it back.
	 */
	private boolean isDirty;
	private TabbedPropertySheetPage propertySheetPage = null;
	/**
	 * The cursor most recently put on mainComposite; this part owns it and disposes it when it is
	 * replaced or in dispose.
	 */
	private Cursor shownCursor;
	public DigilibLinkEditorPart_old() {
	}
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// createPartControl later reads this input through getEditorInput and casts it to
		// DigilibLinkEditorInput.
		setInput(input);
		setSite(site);
	}

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	@Override
	public void createPartControl(Composite frame) {
		sc = new ScrolledComposite(frame, SWT.H_SCROLL | SWT.V_SCROLL);
		mainComposite = new Composite(sc, SWT.NONE);
		// Two columns of unequal width, holding the image and then the DigiNav panel.
		GridLayout imageLayout = new GridLayout(2, false);
		mainComposite.setLayout(imageLayout);
		sc.setContent(mainComposite);
		
		// Any other input class fails here with a ClassCastException.
		DigilibLinkEditorInput input = (DigilibLinkEditorInput) (getEditorInput());
		String path="";
		IDigiImage digiImage;
		if (input.getType()==DigilibLinkEditorInput.INDEX_META) {
			// if the input is a meta file from index store
			ParseIndexMeta im;
			try {
				im = new ParseIndexMeta(input.getFile());
			} catch (JDOMException e2) {
				e2.printStackTrace();
				// On any parse failure a stack trace is printed and the part stays empty; it is
				// never registered as an observer.
				return;
			} catch (IOException e2) {
				e2.printStackTrace();
				return;
			} catch (CoreException e2) {
				e2.printStackTrace();
				return;
			}
			try {
				path = im.getImagePath();
				// getImagePath returns null when the index file has no texttool/image or archive-path
				// element; the editor is then left without an image.
				if (path==null) {
					return;
				}
				// replace removes every occurrence, so "/mpiwg/online/permanent/x/img1" becomes
				// "/permanent/x/img1".
				path = path.replace("/mpiwg/online", "");
				 DigiImageParameter dp = new DigiImageParameter(path); 
				 dp.setType(input.getType());
				 dp.setDh(SIZE_DH);
				 dp.setDw(SIZE_DW);
				digiImage = new DigiImage(mainComposite,SWT.BORDER,dp);		
			} catch (JDOMException e1) {
				e1.printStackTrace();
				return;
			}
		} else if (input.getType()==DigilibLinkEditorInput.TEXTGRID) {
			// if the input is a link to a textGrid uri
			path = input.getUri().toASCIIString();				
			 // In this branch the path is the URI itself, and the session id goes to
			 // TextGridDigiImage.
			 DigiImageParameter dp = new DigiImageParameter(path); 
			 dp.setType(input.getType());
			 dp.setDh(SIZE_DH);
			 dp.setDw(SIZE_DW);
			 digiImage = new TextGridDigiImage(mainComposite,SWT.BORDER,dp,input.getSid());	
		} else {
			// For an unknown input type the part stays empty and unregistered.
			return;
		}
		// The controller connects the navigation panel to the image it changes.
		DigiImageController digiImageController = new DigiImageController(digiImage);
		new DigiNav(mainComposite, SWT.NONE, digiImageController);
		
		// Selecting the image makes it the initial selection, so the property sheet has content as
		// soon as the editor opens.
		getSite().setSelectionProvider(digiImage);
		digiImage.setSelection(new StructuredSelection(digiImage));
				
		// The minimum size is the content's preferred size, so with expansion on, scrollbars show
		// only when the view is smaller than that size.
		sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.layout();
		
		
		// This line is reached only when an image was built, because every failing branch above
		// returns first.
		DigilibLinkEditorObservable.INSTANCE.addObserver(this);
	}
	@Override
	public void setFocus() {	
	}
	@Override
	public void dispose() {
		// a closed part leaves the observable, so later changes no longer reach its widgets
		DigilibLinkEditorObservable.INSTANCE.deleteObserver(this);
		if (shownCursor!=null) {
			shownCursor.dispose();
		}
		super.dispose();
	}
	@Override
	public void update(Observable o, Object arg) {
		if (IDigiImage.class.isInstance(arg)) {
			// Pack and recompute the minimum size so the scrollbars follow the image's new size.
			mainComposite.pack();
			sc.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			sc.layout();
			this.isDirty=true;
			// The workbench updates the editor's dirty marker only after this event.
			this.firePropertyChange(IEditorPart.PROP_DIRTY);
			if (propertySheetPage!=null) {
				propertySheetPage.refresh();
			}
		} else if (Integer.class.isInstance(arg)) {
			// arg contains a SWT.CURSOR_ constant
			int cursor = (Integer)arg;
			try {
				// A new Cursor is made for each update and the previous one is disposed; a bad
				// constant is ignored silently.
				Cursor newCursor = new Cursor(mainComposite.getDisplay(),cursor);
				mainComposite.setCursor(newCursor);		
				if (shownCursor!=null) {
					shownCursor.dispose();
				}
				shownCursor = newCursor;
			} catch (Exception e) {				
			}
		}
	}
	/*
	 * the tabbed property sheet uses the editor's site id as contributor id
	 */
	@Override
	public String getContributorId() {
		return getSite().getId();
	}
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySheetPage.class) {
			// Every request builds a new page, and propertySheetPage keeps only the most recent one
			// for refresh.
			propertySheetPage = new TabbedPropertySheetPage(this);
			return propertySheetPage;
		}
		return super.getAdapter(adapter);
	}
}

/*
 * Binds the cells of a newsstand grid of magazine issues. customizeCell picks the first button's
 * label, drawable and click action from the magazine action, from the hosting context's
 * subscription status and issue validity, and from the delete permission in the activity state. It
 * then wires the cover button, sets the alternating cell backgrounds and loads the cover image.
 * Cover images come from a bitmap cached on the Magazine or from Picasso, which caches the loaded
 * bitmap back on the Magazine for the next bind. Deletion goes through a confirmation dialog and
 * then the tree issues controller.
 */
package it.quariza.treenewsstand.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.NewsstandAdapter;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.services.WebServicesImpl;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.MyAlertUtils;
import it.quariza.treenewsstand.TreeIssuesController;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.TreeIssuesState;
import it.quariza.treenewsstand.TreeWebServicesImpl;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.treenewsstand.utils.ListenerUtils;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.Reply;
import it.quariza.utils.Utils;
import it.quariza.utils.dialogs.ConfirmDialogFragment;
import it.quariza.widgets.ExpandedTouchRelativeLayout;

public class LegacyNewsstandAdapter extends NewsstandAdapter {
	
	/**
	 * View tag key under which applyPersistedIconImage stores its pre-draw listener, so the posted
	 * runnable can find and remove it.
	 */
	private static final int PREDRAW_LISTENER_KEY = R.id.predraw_listener_key;
	
	public static String ISSUES_CELLVIEW_TAG = "ISSUE_CELLVIEW";
	
	@Override
	public int getCellLayoutId() {
		return R.layout.tree_issueblock;
	}
	
	public LegacyNewsstandAdapter(Activity act, ActionBar bar) {
		super(act, bar);
	}
	
	/**
	 * Returns null for a context that is not an Activity; customizeCell dereferences the result
	 * without a check.
	 */
	private TreeIssuesState getState(Context ctx) {
		return (ctx instanceof Activity) ? TreeIssuesQuariZaActivity.getState((Activity) ctx) : null;
	}
	
	/**
	 * Returns null when CallingZombieException is raised, and only the stack trace is printed.
	 */
	private TreeIssuesController getController() {
		TreeIssuesController controller = null;
		try {
			controller = TreeIssuesQuariZaActivity.getController(getActivity());
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}
		return controller;
	}
	
	@Override
	protected boolean shouldShowEmptyBlockAtEnd() {
		return false;
	}
	
	/**
	 * Counts getView calls; it is used only in the log line.
	 */
	private int cellCount = 0;
	
	/**
	 * The body is empty, so every call routed through here leaves visibility as it was; the places
	 * that need a change call View.setVisibility directly.
	 */
	public void setVisibility(View v, int visibility) {
	}
	
	/**
	 * The tag check on convertView has an empty body, and the superclass always receives null as
	 * the view to reuse, so recycled cells are not passed on.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView != null) {
			try {
				String cachedViewTag = convertView.getTag().toString();
				if (ISSUES_CELLVIEW_TAG.equals(cachedViewTag)) {
				}
			} catch (NullPointerException ex) {
				
			}
		}
		cellCount++;
		Log.d("Adapter", "PrintedCells: " + cellCount);
		return super.getView(position, null, parent);
	}
	
	/**
	 * Looks up a cell's subviews once and resets texts, image, delete button and click listeners,
	 * so nothing from an earlier bind is left over.
	 */
	public class CellViewBean {
		
		ImageButton deleteButton;
		Button firstButton;
		TextView title;
		ProgressBar imageProgressIndicator;
		View opaqueView;
		View view;
		ImageView imageView;
		TextView progressTextView;
		TextView description;
		RelativeLayout rootBlock;
		RelativeLayout imageContainer;
		View fieldsContainer;
		Button retryButton;
		Button previewButton;
		Button imageButton;
		ExpandedTouchRelativeLayout firstRowButtonContainer;
		int position;
		
		public CellViewBean(View view, int position) {
			this.view = view;
			this.position = position;
			setup();
		}
		
		/**
		 * title, description, imageView, deleteButton, firstButton and imageButton are used here
		 * without null checks, so the cell layout must contain them.
		 */
		private void setup() {
			title = (TextView) view.findViewById(R.id.titleTextView);
			firstButton = (Button) view.findViewById(R.id.firstButton);
			previewButton = (Button) view.findViewById(R.id.previewButton);
			imageProgressIndicator = (ProgressBar) view.findViewById(R.id.imageIndicator);
			opaqueView = view.findViewById(R.id.opaqueView);
			imageView = (ImageView) view.findViewById(R.id.asyncImageView);
			progressTextView = (TextView) view.findViewById(R.id.progressTextView);
			description = (TextView) view.findViewById(R.id.descriptionTextView);
			rootBlock = (RelativeLayout) view.findViewById(R.id.issueblock_root);
			imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
			fieldsContainer = view.findViewById(R.id.fieldsLinearContainer);
			firstRowButtonContainer = (ExpandedTouchRelativeLayout) view.findViewById(R.id.firstRowButtonContainer);
			
			retryButton = (Button) view.findViewById(R.id.retryButton);
			imageButton = (Button) view.findViewById(R.id.imageButton);
			deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
			
			title.setText("");
			description.setText("");
			
			imageView.setImageBitmap(null);
			deleteButton.setVisibility(View.GONE);
			
			firstButton.setOnClickListener(null);
			deleteButton.setOnClickListener(null);
			imageButton.setOnClickListener(null);
		}
		
	}
	
	@Override
	protected void customizeCell(View cell, boolean created, int position) {
		if (created) {
			final CellViewBean vb = new CellViewBean(cell, position);
			vb.firstButton.setEnabled(true);
			// Both preferences are unboxed later, so they must be set to Boolean values.
			Boolean disableIssuesOnLogout = (Boolean) AppSettingsManager.getInstance(cell.getContext()).getPreferenceForKey("disable_issues_on_logout");
			Boolean dark_tone = (Boolean) AppSettingsManager.getInstance(cell.getContext()).getPreferenceForKey("newsstand_tone_dark");
			if (!dark_tone) {
				vb.firstButton.setTextColor(Color.BLACK);
			}
			if (vb.description != null) {
				vb.description.setTextColor(AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_descr_color"));
			}
			int txtcolor = AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_title_color");
			vb.title.setTextColor(txtcolor);
			
			// The view position is mapped to a magazine index by magazineIndexForViewIndex before
			// lookup.
			final Magazine mag = mNewsstand.magazineAtIndex(magazineIndexForViewIndex(position));
			
			if (mag == null) {
				Log.d(getClass().getSimpleName(), "Abnormal condition, magazine is null ... will let it go");
			} else {
				
				// If the context is not a CredentialsSource, every issue counts as valid and the
				// subscription as disabled.
				boolean issue_is_valid = true;
				boolean subscription_enabled = false;
				
				if (cell.getContext() instanceof CredentialsSource) {
					CredentialsSource cs = (CredentialsSource) cell.getContext();
					// isSubEnabled returns a Boolean that is unboxed here, so a null result
					// throws.
					subscription_enabled = cs.isSubEnabled();
					issue_is_valid = cs.validateMag(mag);
				}
				
				vb.title.setText(mag.getTitle());
				if (vb.description != null) {
					vb.description.setText(mag.getDescription());
				}
				
				setVisibility(vb.retryButton, View.GONE);
				
				// The action selects one of three branches: TO_READ, TO_DOWNLOAD, or anything
				// else, which is handled as the subscriber or paid case.
				MagazineAction action = getMagazineAction(mag, cell.getContext());
				
				// Set when a branch installs its own first-button listener, so the generic
				// listener below does not replace it.
				boolean don_t_attach_listener = false;
				
				if (vb.firstButton != null) {
					vb.firstButton.setEnabled(true);
					vb.firstButton.setVisibility(View.VISIBLE);
					
					if (action == MagazineAction.TO_READ) {
						vb.firstButton.setBackgroundDrawable(readButtonDrawable);
						vb.firstButton.setText(R.string.read_label);
						// Only downloaded issues get a delete button, and only when the activity
						// state allows deletion.
						if (getState(cell.getContext()).isDeleteAllowed()) {
							vb.deleteButton.setVisibility(View.VISIBLE);
							vb.deleteButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									doDelete(mag);
								}
							});
						}
						// With "disable_issues_on_logout" set, the read button is hidden for issues the
						// subscription no longer covers
						if (disableIssuesOnLogout && subscription_enabled) {
							vb.firstButton.setVisibility(issue_is_valid ? View.VISIBLE : View.GONE);
						}
						
					} else if (action == MagazineAction.TO_DOWNLOAD) {
						vb.firstButton.setBackgroundDrawable(freeButtonDrawable);
						if (mag.isFree()) {
							String freeLabel = mNewsstand.getTextForFreeMagazine();
							vb.firstButton.setText(freeLabel);
						} else {
							vb.firstButton.setText(R.string.download_label);
						}
						applyNetworkAvailability(vb.firstButton);
						applyNetworkAvailability(vb.imageButton);
						
					} else { // "Abbonato"
						
						// With subscriptions enabled, a valid issue is handled as a free download:
						// setFree(true) changes the shared Magazine object, so it shows the free
						// label here and later code sees it as free.
						if (subscription_enabled) {
							if (issue_is_valid) {
								vb.firstButton.setEnabled(true);
								vb.firstButton.setVisibility(View.VISIBLE);
								mag.setFree(true);
								vb.firstButton.setBackgroundDrawable(freeButtonDrawable);
								if (mag.isFree()) {
									String freeLabel = mNewsstand.getTextForFreeMagazine();
									vb.firstButton.setText(freeLabel);
								} else {
									vb.firstButton.setText(R.string.download_label);
								}
								applyNetworkAvailability(vb.firstButton);
								applyNetworkAvailability(vb.imageButton);
							} else {
								// Invalid issues still on the store show their price; the others
								// show the subscribing label and open an information dialog
								// instead of the generic action.
								if (mag.getIsOnStore()) {
									vb.firstButton.setBackgroundDrawable(payButtonDrawable);
									vb.firstButton.setText(mag.getPrice());
								} else {
									vb.firstButton.setBackgroundDrawable(payButtonDrawable);
									vb.firstButton.setText(R.string.subscribing);
									don_t_attach_listener = true;
									vb.firstButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The dialog title is the app_title preference when it
											// is a non-empty String, otherwise the app name
											// resource.
											String dialog_title = cell.getContext().getString(R.string.app_name);
											Object o_app_title = AppSettingsManager.getInstance(cell.getContext()).getPreferenceForKey("app_title");
											if (o_app_title instanceof String) {
												String app_title = (String) o_app_title;
												if (!app_title.isEmpty()) {
													dialog_title = app_title;
												}
											}
											// The dialog's only button just cancels it.
											final AlertDialog dialog = MyAlertUtils.busyDialog(cell.getContext(), dialog_title,
													cell.getContext().getString(R.string.message_subscription_button), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															dialog.cancel();
														}
													});
											dialog.show();
											
										}
									});
								}
							}
						} else {
							vb.firstButton.setBackgroundDrawable(payButtonDrawable);
							vb.firstButton.setText(mag.getPrice());
						}
					}
					// The delegating wrapper's before and after hooks are empty, so a click only
					// runs the listener returned by getFirstButtonListener.
					if (!don_t_attach_listener) {
						vb.firstButton.setOnClickListener(new ListenerUtils.DelegatingOnClickListener(getFirstButtonListener(mag, position, cell)) {
							
							@Override
							public void willDelegateClick(View v) {
							}
							
							@Override
							public void didDelegateClick(View v) {
							}
						});
					}
				}
				if (vb.previewButton != null) {
					// Preview applies only with a non-empty preview ID and ownership NOT_OWNED or
					// PREVIEW.
					if (mag.getPreviewID() != null && mag.getPreviewID().length() > 0 && (mag.getOwnership() == Magazine.MagazineOwnership.NOT_OWNED || mag.getOwnership() == Magazine.MagazineOwnership.PREVIEW)) {
						setVisibility(vb.previewButton, View.VISIBLE);
					} else {
						setVisibility(vb.previewButton, View.GONE);
					}
				}
				// Stores the position on the cell under its own tag key.
				cell.setTag(R.id.issue_block_position_tag, Integer.valueOf(position));
				
				setVisibility(vb.imageProgressIndicator, View.VISIBLE);
				setVisibility(vb.opaqueView, View.VISIBLE);
				if (vb.imageView != null) {
					vb.imageView.setImageBitmap(null);
				}
				setVisibility(vb.imageButton, View.VISIBLE);
				
				// Opens the cover dialog when the issue is invalid, or when it is not TO_READ and
				// deletion is not allowed. The non-short-circuit & calls getState on both sides.
				if (((action != MagazineAction.TO_READ) & !getState(cell.getContext()).isDeleteAllowed()) || ((!issue_is_valid))) {
					vb.imageButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(v.getContext(), CoverDialogActivity.class);
							i.putExtra("issueID", mag.getIssueID().toLowerCase());
							v.getContext().startActivity(i);
						}
					});
				} else if (((action == MagazineAction.TO_READ) & !getState(cell.getContext()).isDeleteAllowed()) && issue_is_valid) {
					vb.imageButton.setOnClickListener(getFirstButtonListener(mag, position, cell));
				}
				
				// With SHOW_SUBSCRIPTION_BLOCK the columns shift by one: position 3 gets the left
				// background with the block and the right one without it.
				if (position == 0) {
					cell.setBackgroundDrawable(drawableCellLeft);
				} else {
					if (SHOW_SUBSCRIPTION_BLOCK) {
						if (position % 2 == 1) { // first column
							cell.setBackgroundDrawable(drawableCellLeft);
						} else { // second column
							cell.setBackgroundDrawable(drawableCellRight);
						}
					} else {
						if (position % 2 == 0) {
							cell.setBackgroundDrawable(drawableCellLeft);
						} else {
							cell.setBackgroundDrawable(drawableCellRight);
						}
					}
				}
				
				{// image
					setVisibility(vb.progressTextView, View.GONE);
					// A bitmap cached on the Magazine is reused; otherwise it is downloaded.
					Bitmap bmp = mag.getIconBitmap();
					setVisibility(vb.fieldsContainer, View.INVISIBLE);
					if (bmp == null) {
						applyIconImage(mag, vb);
					} else {
						applyPersistedIconImage(mag, vb);
					}
					
					// An empty or single-space description collapses to zero height. description
					// is dereferenced before its null test.
					if (" ".equals(vb.description.getText().toString()) || vb.description.getText().toString().isEmpty() || vb.description == null) {
						vb.description.setHeight(0);
					}
				}
				
			}
			 
		}
	}
	
	/**
	 * Picasso fits the icon inside 300x300. On success the bitmap is cached on the Magazine, so
	 * later binds take the persisted path; on error the default cover is shown at 150x120.
	 */
	private void applyIconImage(final Magazine mag, final CellViewBean vb) {
		final String imageUrl = TreeWebServicesImpl.PXBUrlBuilder.buildUrlPath(mag, WebServicesImpl.ImageMagazine.ICON, mActivityRef.get());
		Picasso.with(mActivityRef.get()).load(imageUrl).resize(300, 300).centerInside().into(vb.imageView, new Callback() {
			@Override
			public void onSuccess() {
				vb.imageProgressIndicator.setVisibility(View.GONE);
				// The drawable Picasso set is cast to BitmapDrawable to get the bitmap.
				mag.setIconBitmap(((BitmapDrawable) vb.imageView.getDrawable()).getBitmap());
			}
			
			@Override
			public void onError() {
				vb.imageProgressIndicator.setVisibility(View.GONE);
				Picasso.with(mActivityRef.get()).load(R.drawable.default_cover).resize(150, 120).into(vb.imageView);
			}
		});
	}
	
	/**
	 * Acts only while the image view's BitmapDrawable holds no bitmap, as after setup cleared it,
	 * so a cell already showing an image is left alone.
	 */
	private void applyPersistedIconImage(Magazine mag, final CellViewBean vb) {
		Bitmap shownBitmap = ((BitmapDrawable) vb.imageView.getDrawable()).getBitmap();
		if (shownBitmap == null) {
			Bitmap bmp = mag.getIconBitmap();
			
			vb.imageView.setImageBitmap(bmp);
			vb.imageView.invalidate();
			vb.imageProgressIndicator.setVisibility(View.GONE);
			
			// On a pre-draw with a computed image frame and an image container, marks the root
			// block's tag once and shows the fields container and root. Returning true lets the
			// draw go ahead.
			ViewTreeObserver.OnPreDrawListener setupCellForLoadedImagePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					Rect imageFrame = Utils.ImageViewUtils.getImageFrame(vb.imageView);
					
					if (vb.imageContainer != null && imageFrame != null) {
						if (vb.rootBlock.getTag() == null) {
							vb.rootBlock.setTag(Boolean.TRUE);
						}
						vb.fieldsContainer.setVisibility(View.VISIBLE);
						vb.rootBlock.setVisibility(View.VISIBLE);
					}
					
					// the listener is only needed for the first draw
					vb.imageView.post(new Runnable() {
						public void run() {
							vb.imageView.getViewTreeObserver().removeOnPreDrawListener(((ViewTreeObserver.OnPreDrawListener) vb.imageView.getTag(PREDRAW_LISTENER_KEY)));
						}
					});
					
					return true;
				}
			};
			
			vb.imageView.getViewTreeObserver().addOnPreDrawListener(setupCellForLoadedImagePreDrawListener);
			// Must be stored so the posted runnable can find the listener to remove.
			vb.imageView.setTag(PREDRAW_LISTENER_KEY, setupCellForLoadedImagePreDrawListener);
		}
	}
	
	/**
	 * Reflects connectivity only at bind time; buttons are not updated if the network changes
	 * later.
	 */
	private void applyNetworkAvailability(Button button) {
		if (NetworkUtils.isConnected(button.getContext())) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
	}
	
	/**
	 * Confirming calls the controller's handleDoDelete, and cancelling does nothing. If
	 * CallingZombieException is raised, only the stack trace is printed and no dialog appears.
	 */
	private void doDelete(final Magazine mag) {
		try {
			String message = String.format(getActivity().getString(R.string.delete_dialog_text), mag.getTitle());
			ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					getController().handleDoDelete(mag);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The four-argument overload records the reply type in a field, then forwards to the
	 * three-argument imageDownloaded, which subclasses implement and in which replyType can be
	 * read.
	 */
	public static abstract class OnPersistableImageDownloaded implements WebServicesImpl.OnImageDownloaded {
		Reply.Type replyType;
		
		public void imageDownloaded(WebServicesImpl.ImageMagazine object, Bitmap image, final Magazine magazine, Reply.Type replyType) {
			this.replyType = replyType;
			this.imageDownloaded(object, image, magazine);
		}
	}
}

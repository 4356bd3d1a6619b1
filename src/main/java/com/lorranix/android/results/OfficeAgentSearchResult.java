/*
 * Shows the results of an office or agent search as a paged list, with mode 1 meaning offices and
 * any other mode agents. onCreate reads the search fields from the intent, then either shows a
 * cached Response or calls search. The search reply goes to showResults, or first to
 * showAddressDialog when the server sends back candidate addresses. showResults chooses an outcome
 * by result count; for a list it builds ResultsAdapter, reattaches the shared footer and starts a
 * thread that fetches item images from imageStack. The footer button calls nextPage, which appends
 * the next page to the held response and rebuilds the list; choosing a sort restarts the search
 * from index 1.
 */
package com.lorranix.android.results;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.adapter.AddressListAdapter;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Agent;
import com.lorranix.android.xml.AgentsList;
import com.lorranix.android.xml.Office;
import com.lorranix.android.xml.OfficeList;
import com.lorranix.android.xml.PropImagesPot;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class OfficeAgentSearchResult extends AppActivity implements
		View.OnClickListener {

	/**
	 * Response being displayed; null until a search succeeds or a cached one is found. showError
	 * uses that null to choose between a toast and an alert that closes the screen, and nextPage
	 * grows its lists in place.
	 */
	private Response response = null;
	protected SearchService api = null;

	/**
	 * 1-based index of the first result of the current page, sent as startindex; nextPage advances
	 * it by pageSize, so pages start at 1, 11, 21 and so on.
	 */
	private int startIndex = 1;
	/**
	 * Sort code sent as sortType only when above zero, so -1 leaves the server order; the sort
	 * dialog sets 1, 2 or 3.
	 */
	private int sortType = -1;
	/**
	 * Results asked for per request, sent as resultsize; it is also the step for startIndex and
	 * the cap shown on the next-page button.
	 */
	private int pageSize = 10;

	/**
	 * Search criteria, filled from the intent extras in onCreate; buildSearchParams leaves out any
	 * that are null or empty.
	 */
	String officeName = "";
	String address = "";
	String latitude = "", longitude = "";

	String firstName = "";
	String lastName = "";
	String street = "", zip = "", city = "", state = "", number = "";

	ListView resultList = null;

	// 1 = office search, anything else = agent search
	int mode = 0;
	ResultsAdapter adapter = null;

	/**
	 * Kept in a field so the address list's click handler can close the dialog that contains it.
	 */
	protected AlertDialog addressDialog = null;

	/**
	 * Footer inflated once in onCreate and reused by every showResults rebuild, together with the
	 * count label and next-page button inside it.
	 */
	View footerView = null;
	TextView countText = null;
	Button nextPageButton = null;

	/**
	 * Image sources waiting to be fetched. The image thread pops under this stack's own lock, so
	 * the item pushed last is fetched first: for three offices A, B, C, the image of C loads
	 * before the image of B.
	 */
	private Stack<PropImagesPot> imageStack = new Stack<PropImagesPot>();
	Thread imageThread = null;

	/**
	 * Lets the user pick one of the addresses the server matched. With a null or empty address
	 * list no dialog appears and nothing else happens.
	 */
	private void showAddressDialog(Addresses addresses) {
		int count = 0;

		List<Address> items = null;
		if (addresses != null)
			items = addresses.getAddressList();

		if (items != null)
			count = items.size();

		if (count > 0) {
			View screen = View.inflate(this, AppResources.LayoutIds.address_selection_screen, null);
			ListView addressList = (ListView) screen.findViewById(AppResources.Ids.addressList);
			addressList.setAdapter(new AddressListAdapter(items));
			addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Address address = (Address) parent.getItemAtPosition(position);
					// The dialog is closed before the new search starts, so its progress display
					// is not hidden behind the dialog.
					addressDialog.cancel();

					// Clearing the coordinates makes buildSearchParams send the chosen address
					// text instead of a position. It also removes the Distance option from later
					// sort dialogs.
					latitude = "";
					longitude = "";
					OfficeAgentSearchResult.this.address = address.toString();

					search(buildSearchParams());
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);;
			builder.setIcon(AppResources.Drawables.icon);
			builder.setTitle(AppResources.Strings.select_address);
			builder.setView(screen);
			builder.setCancelable(false);
			// The dialog is not cancelable, so this button is the only way out besides picking an
			// address; it closes the whole result screen.
			builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					OfficeAgentSearchResult.this.finish();
				}
			});
			addressDialog = builder.create();
			addressDialog.show();
		}
	}

	/**
	 * Gathers the image holder of every office or agent in the current response onto imageStack,
	 * skipping items without one. It starts a fetch thread only when at least one holder was
	 * pushed.
	 */
	private void loadImages() {

		List<?> items = null;

		if (mode == 1) {
			OfficeList result = null;
			if (response != null)
				result = response.getOffices();

			if (result != null)
				items = result.getOfficeList();
			if (items != null) {
				Iterator<Office> i = ((List<Office>) items).iterator();
				while (i.hasNext()) {
					PropImagesPot content = ((Office) i.next()).getOfficeImages();
					if (content != null)
						imageStack.push(content);
				}
			}
		} else {
			AgentsList result = null;

			if (response != null)
				result = response.getAgents();

			if (result != null)
				items = result.getList();
			if (items != null) {
				Iterator<Agent> i = ((List<Agent>) items).iterator();
				while (i.hasNext()) {
					PropImagesPot content = ((Agent) i.next()).getAgentImages();
					if (content != null)
						imageStack.push(content);
				}
			}
		}

		if (!(imageStack.empty())) {
			startImageThread();
		}
	}

	/**
	 * Starts a worker that empties imageStack one holder at a time and ends once the stack is
	 * empty.
	 */
	private synchronized void startImageThread() {

		imageThread = new Thread(new Runnable() {

			public void run() {
				// Largest image size is 170 dp, converted to pixels once per thread run.
				int imageMaxSize = ProjectUtil.dpToPx(170.0F);
				while (true) {
					PropImagesPot content;
					// Only the check and the pop are locked, so the slow fetch that follows does
					// not block other users of the stack.
					synchronized (imageStack) {
						if (imageStack.empty())
							break;
						content = imageStack.pop();
					}
					// Only the first image of each holder is fetched; a null result triggers no
					// redraw.
					Bitmap image = content.getImageAt(0, imageMaxSize);
					if (image != null) {
						// Adapter updates must run on the UI thread. The refresh makes visible
						// rows run bindView again and ask their holders for the first image.
						runOnUiThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}

		});

		imageThread.start();

	}

	/**
	 * Offers name ascending (1) and name descending (2), plus Distance (3) when both coordinates
	 * are set, then reruns the search with the chosen order.
	 */
	private void showSortDialog() {
		final Map<String, Integer> sortValues = new HashMap<String, Integer>();

		String prefix = getString(mode == 1 ? AppResources.Strings.office_str
				: AppResources.Strings.last_str);

		final String[] items;

		sortValues.put(prefix + getString(AppResources.Strings.name_asc), 1);
		sortValues.put(prefix + getString(AppResources.Strings.name_desc), 2);

		// Example: latitude "40.1" and longitude "-74.2" give three options; an address picked in
		// showAddressDialog clears both, which leaves two.
		if (latitude != null && latitude.length() > 0 && longitude != null
				&& longitude.length() > 0) {
			items = new String[] {
					prefix + getString(AppResources.Strings.name_asc),
					prefix + getString(AppResources.Strings.name_desc),
					"Distance" };
			sortValues.put("Distance", 3);
		} else {
			items = new String[] {
					prefix + getString(AppResources.Strings.name_asc),
					prefix + getString(AppResources.Strings.name_desc) };
		}


		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		;
		builder.setTitle(AppResources.Strings.sort_results);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				// The clicked label is looked up in sortValues to get its code, so every label in
				// items has to be a key of that map.
				sortType = sortValues.get(items[item]);
				// Sorting always returns to the first page: the field is reset for later pages,
				// and the request parameter is overwritten with 1.
				startIndex = 1;

				Map<String, Object> params = buildSearchParams();
				params.put("startindex", 1);
				search(params);
			}
		});
		builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Counts the items in the current response's list (a missing list counts as zero) and acts on
	 * that count: none closes the screen with an alert, one opens that item's page directly, and
	 * two or more build the list.
	 */
	private void showResults() {

		int count = 0;

		if (mode == 1) {
			OfficeList result = null;
			if (response != null)
				result = response.getOffices();

			List<Office> properties = null;
			// get total property count
			if (result != null)
				properties = result.getOfficeList();
			if (properties == null)
				count = 0;
			else
				count = properties.size();
		} else {
			AgentsList result = null;
			if (response != null)
				result = response.getAgents();

			List<Agent> properties = null;
			// get total property count
			if (result != null)
				properties = result.getList();
			if (properties == null)
				count = 0;
			else
				count = properties.size();
		}

		if (count == 0) {
			ProjectUtil.showErrorAlertFinish(getString(AppResources.Strings.no_results), this, true);
		} else if (count == 1) {

			String url = null;

			if (mode == 1) {
				OfficeList result = null;
				if (response != null)
					result = response.getOffices();
				// The count is 1 only when this list exists with one entry, so its first element
				// is present.
				url = ((Office) (result.getOfficeList().get(0))).getWebURL();
			} else {
				AgentsList result = null;
				if (response != null)
					result = response.getAgents();
				url = ((Agent) (result.getList().get(0))).getWebURL();
			}
			if (url != null) {
				Intent intent;
				intent = new Intent();
				// Opens the web view screen in popup mode for the single result and finishes this
				// screen so going back skips it. With a null URL nothing is opened.
				intent.setClassName(this, ProjectUtil.getWebViewClassName());
				intent.putExtra("url", url);
				intent.putExtra("popup", "true");
				intent.putExtra("area", false);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else {
			// Every call rebuilds the layout, adapter and click listener, which is how nextPage
			// shows the merged lists.
			setContentView(AppResources.LayoutIds.office_agent_list);

			resultList = (ListView) findViewById(AppResources.Ids.resultList);
			adapter = new ResultsAdapter(mode);
			updateFooter();
			// The footer is kept across rebuilds, so it is taken off the list shown before.
			if (footerView.getParent() != null)
				((ViewGroup) footerView.getParent()).removeViewInLayout(footerView);
			resultList.addFooterView(footerView);

			resultList.setAdapter(adapter);
			resultList.setCacheColorHint(0);

			resultList.setOnItemClickListener(new ItemOpenListener());

			// Image fetching starts only after the adapter exists, because the fetch thread
			// notifies it.
			loadImages();
		}
	}

	/**
	 * Opens the web page of a tapped row. The row's office or agent comes from the view tag that
	 * bindView sets, because the adapter's getItem returns null; a tap on the footer finds no tag
	 * and does nothing.
	 */
	class ItemOpenListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String url = null;

			if (mode == 1) {
				Office office = (Office) view.getTag();
				if (office != null)
					url = office.getWebURL();

			} else {
				Agent agent = (Agent) view.getTag();
				if (agent != null)
					url = agent.getWebURL();
			}
			if (url != null) {
				Intent intent;
				intent = new Intent();
				intent.setClassName(OfficeAgentSearchResult.this, ProjectUtil.getWebViewClassName());
				intent.putExtra("url", url);
				intent.putExtra("popup", "true");
				intent.putExtra("area", false);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		}
	}

	/**
	 * Adapter over the office or agent list of the response as it stood when built, with one
	 * placeholder bitmap for items that have no images.
	 */
	class ResultsAdapter extends BaseAdapter {
		int mode = 0;

		Bitmap agentPlaceholder = null;
		Bitmap officePlaceholder = null;

		OfficeList officeData = null;
		AgentsList agentData = null;

		List<Office> officeItems = null;
		List<Agent> agentItems = null;

		ResultsAdapter(int mode) {
			this.mode = mode;

			if (mode == 1) {
				officeData =
						(response != null ? response.getOffices() : null);
				officeItems =
						(officeData != null ? officeData.getOfficeList() : null);
				officePlaceholder =
						BitmapFactory
								.decodeResource(
										OfficeAgentSearchResult.this
												.getResources(),
										AppResources.Drawables.no_office_photo);
			} else {
				agentData =
						(response != null ? response.getAgents() : null);
				agentItems =
						(agentData != null ? agentData.getList() : null);
				agentPlaceholder =
						BitmapFactory
								.decodeResource(
										OfficeAgentSearchResult.this
												.getResources(),
										AppResources.Drawables.no_agent_photo);
			}
		}

		/**
		 * The row count comes from the list's own count value, not the list size; nextPage adds
		 * each page's count to it.
		 */
		public int getCount() {
			int count = 0;
			if (mode == 1)
				count = (officeData != null ? officeData.getCount() : 0);
			else
				count = (agentData != null ? agentData.getCount() : 0);

			return count;
		}

		/**
		 * Rows carry their data as the view tag, so these two methods are not used by the shown
		 * listeners.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled rows are reused, and bindView overwrites every field, so stale values from an
		 * earlier position do not remain.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(parent.getContext(), AppResources.LayoutIds.office_agent_list_item, null);
			}
			bindView(position, view);

			return view;
		}

		/**
		 * Fills one row: photo, distance, name lines and address, with the second name line used
		 * only for agents (their office name). Missing values become empty text or hidden views.
		 */
		private void bindView(int position, View view) {

			ImageView imageView = (ImageView) view.findViewById(AppResources.Ids.photo);
			TextView distanceText = (TextView) view.findViewById(AppResources.Ids.distance);
			TextView nameText1 = (TextView) view.findViewById(AppResources.Ids.title1);
			TextView nameText2 = (TextView) view.findViewById(AppResources.Ids.title2);

			TextView addressText = (TextView) view.findViewById(AppResources.Ids.address);

			String addressLine = null;
			String distance = null;
			Bitmap propImage = null;
			PropImagesPot propImages = null;

			Office office = null;
			Agent agent = null;

			Object data = null;
			if (mode == 1) {
				nameText2.setVisibility(View.GONE);
				office = officeItems.get(position);
				data = office;

				if (data != null)
					propImages = office.getOfficeImages();
				// Three image outcomes: no holder shows the placeholder; a holder whose first
				// image is ready (65 dp) shows it; a holder without an image yet shows the
				// downloading image and the progress bar until the image thread refreshes the
				// list.
				if (propImages != null)
					propImage =
							propImages.getImageAt(0, false,
									ProjectUtil.dpToPx(65.0F));
				if (propImages == null)
					propImage = officePlaceholder;
			} else {
				nameText2.setVisibility(View.VISIBLE);
				agent = agentItems.get(position);
				data = agent;

				if (data != null)
					propImages = agent.getAgentImages();
				if (propImages != null)
					propImage =
							propImages.getImageAt(0, false,
									ProjectUtil.dpToPx(65.0F));

				if (propImages == null)
					propImage = agentPlaceholder;
			}

			if (propImage != null) {
				view.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
				imageView.setImageBitmap(propImage);
			} else {
				imageView.setImageResource(AppResources.Drawables.downloading_new);
				view.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.VISIBLE);
			}

			// Distance is shown only when the item has non-empty distance text.
			if (data != null) {
				if (mode == 1)
					distance = office.getDistance();
				else
					distance = agent.getDistance();
			}

			if (distance != null && distance.length() > 0) {
				distanceText.setText(distance);
				distanceText.setVisibility(View.VISIBLE);
			} else {
				distanceText.setVisibility(View.GONE);
			}


			if (mode == 1) {
				nameText1.setText(data != null ? office.getOfficeName() : "");
				Address address = null;
				if (data != null)
					address = office.getAddress();

				if (address != null)
					addressLine = address.toString();
			} else {
				nameText1.setText(data != null ? agent.getAgentName() : "");
				nameText2.setText(data != null ? agent.getOfficeName() : "");
				Address address = null;
				if (data != null)
					address = agent.getAddress();

				if (address != null)
					addressLine = address.toString();
			}

			if (addressLine == null)
				addressLine = "";
			addressText.setText(addressLine);

			// The tag lets ItemOpenListener find the item behind a tapped row.
			view.setTag(data);
		}

	}

	/**
	 * Requests the page after the current one and merges it into the held response. For example,
	 * startIndex 1 and pageSize 10 ask for startindex 11.
	 */
	private void nextPage() {
		Map<String, Object> params = buildSearchParams();
		params.put("startindex", startIndex + pageSize);

		new SplashSearch(this,
				1,
				getString(AppResources.Strings.fetch_info)) {

			Response searchResponse = null;

			@Override
			protected void onSearchSuccess() {
				String errorMessage = null;
				if (searchResponse != null) {
					com.lorranix.android.xml.Error error = searchResponse.getError();
					if (error != null)
						errorMessage = error.getErrorMessage();

					if (errorMessage != null && errorMessage.length() > 0) {
						OfficeAgentSearchResult.this.showError(errorMessage);
					} else {
						OfficeList newResult = null;
						if (mode == 1) {
							if (searchResponse != null)
								newResult = searchResponse.getOffices();

							// New items are appended to the existing response's list and its count
							// is raised by the new page's count, so 10 shown plus 10 fetched give
							// a count of 20.
							if (newResult != null) {
								OfficeList result = response.getOffices();
								result.setCount(result.getCount()
										+ newResult.getCount());

								List<Office> dataList = result.getOfficeList();
								List<Office> newDataList = newResult.getOfficeList();
								if (newDataList != null)
									dataList.addAll(newDataList);
								newResult.setOfficeList(dataList);

								adapter.notifyDataSetChanged();
							}
						} else {
							AgentsList newAgent = null;

							if (searchResponse != null)
								newAgent = searchResponse.getAgents();

							if (newAgent != null) {
								AgentsList result =
										response.getAgents();
								result.setCount(result.getCount()
										+ newAgent.getCount());

								List<Agent> dataList = result.getList();
								List<Agent> newDataList = newAgent.getList();
								if (newDataList != null)
									dataList.addAll(newDataList);
								newAgent.setList(dataList);

								adapter.notifyDataSetChanged();
							}
						}

						// startIndex moves forward only after a successful merge. A server error
						// shows a toast and keeps the current page.
						startIndex = startIndex + pageSize;
						// Rebuilds the list and footer from the merged response; with 20 items
						// this is the list branch again.
						showResults();
						// Scrolls to the index of the first newly loaded row, for example 11.
						resultList.setSelection(startIndex);
					}
				}
			}

			@Override
			protected void runSearch() {
				searchResponse =
						(mode == 1 ?
								api.requestWithMap("OfficeSearch.action", params) :
								api.requestWithMap("AgentSearch.action", params));
			}

		}.startSearch();
	}

	/**
	 * Collects the non-empty search fields into request parameters. Office searches add
	 * officename; other modes add fName and lName. Paging, the sort code (when set) and showJSON
	 * false are added each time.
	 */
	protected Map<String, Object> buildSearchParams() {
		Map<String, Object> params = new HashMap<String, Object>();

		// geo location parameters
		if (latitude != null && latitude.length() > 0)
			params.put("latitude", latitude);
		if (longitude != null && longitude.length() > 0)
			params.put("longitude", longitude);

		// others
		if (mode == 1) {
			if (officeName != null && officeName.length() > 0)
				params.put("officename", officeName);
		} else {
			if (firstName != null && firstName.length() > 0)
				params.put("fName", firstName);
			if (lastName != null && lastName.length() > 0)
				params.put("lName", lastName);
		}

		if (address != null && address.length() > 0)
			params.put("address", address);
		if (number != null && number.length() > 0)
			params.put("number", number);
		if (street != null && street.length() > 0)
			params.put("street", street);
		if (zip != null && zip.length() > 0)
			params.put("zip", zip);
		if (city != null && city.length() > 0)
			params.put("city", city);
		if (state != null && state.length() > 0)
			params.put("state", state);

		// Paging values come from the fields, so callers that need another index, such as nextPage
		// and the sort dialog, overwrite startindex afterwards.
		params.put("resultsize", pageSize);
		params.put("startindex", startIndex);

		if (sortType > 0)
			params.put("sortType", sortType);

		params.put("showJSON", false);

		return params;
	}

	/**
	 * Once a response is on screen an error is a short toast; before that the screen has nothing
	 * to show, so an alert closes it.
	 */
	protected void showError(String message) {
		if (response != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			ProjectUtil.showErrorAlertFinish(message, this,
					true);
		}
	}

	/**
	 * Runs the office or agent request chosen by mode. When it returns, a server error message
	 * goes to showError; otherwise the reply replaces the held response and goes to the address
	 * picker or to showResults.
	 */
	protected void search(final Map<String, Object> params) {
		new SplashSearch(this, 1, "Retrieving...") {

			Response searchResponse = null;

			@Override
			protected void onSearchSuccess() {
				String errorMessage = null;
				if (searchResponse != null) {
					com.lorranix.android.xml.Error error =
							searchResponse.getError();
					if (error != null)
						errorMessage = error.getErrorMessage();

					if (errorMessage != null && errorMessage.length() > 0) {
						OfficeAgentSearchResult.this.showError(errorMessage);
					} else {
						// The response is replaced only on success, so an error keeps the previous
						// results.
						response = searchResponse;

						Addresses addresses =
								(response != null ?
										response
										.getAddresses()
										: null);

						// Returned addresses mean the request first needs the user to pick a
						// location; the pick triggers another search.
						if (addresses == null)
							showResults();
						else
							showAddressDialog(addresses);
					}
				}
			}

			@Override
			protected void runSearch() {
				searchResponse =
						(mode == 1 ?
								api.requestWithMap("OfficeSearch.action", params) :
								api.requestWithMap("AgentSearch.action", params));
			}

		}.startSearch();
	}

	/**
	 * Menu ids 3 and 4 match the items added in onCreateOptionsMenu; other ids are left unhandled
	 * and return false.
	 */
	protected boolean handleMenuAction(int menuId) {
		switch (menuId) {
			case 3:
				showSortDialog();
				return true;
			case 4:
				ProjectUtil.openHomeActivity(this);
				return true;
		}
		return false;
	}

	/**
	 * Updates the footer from the response's count and total count. The next-page button shows how
	 * many more will load, at most pageSize, and hides once all results are loaded.
	 */
	protected void updateFooter() {

		int totalCount = 0, count = 0;

		if (mode == 1) {
			OfficeList result = (response != null ? response.getOffices() : null);
			count = (result != null ? result.getCount() : 0);
			totalCount = (result != null ? result.getTotalCount() : 0);
		} else {
			AgentsList result = (response != null ? response.getAgents() : null);
			count = (result != null ? result.getCount() : 0);
			totalCount = (result != null ? result.getTotalCount() : 0);
		}

		if (count < totalCount) {
			nextPageButton.setVisibility(View.VISIBLE);
			// Example: count 10 of total 25 leaves 15, more than pageSize 10, so the label uses
			// 10; at count 20 it uses the 5 that remain.
			int nextCount = totalCount - count;

			nextPageButton.setText(nextCount > pageSize ? (" " + getString(AppResources.Strings.load_str) + " "
					+ pageSize + " " + getString(AppResources.Strings.more_str))
					: (" " + getString(AppResources.Strings.load_str) + " "
					+ nextCount + " " + getString(AppResources.Strings.more_str)));
		} else {
			nextPageButton.setVisibility(View.GONE);
		}

		// With no loaded results the viewing label is hidden instead of showing a count of 0.
		if (count > 0) {
			countText.setText(" " + getString(AppResources.Strings.viewing_str) + " "
					+ count + "  " + getString(AppResources.Strings.of_str) + " "
					+ totalCount);
			countText.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the footer's next-page button is routed here; it was registered in onCreate.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case AppResources.Ids.nextPageButton:
			nextPage();
			break;
		}

	}

	/**
	 * Reads the search fields, builds the shared footer, then shows a cached response if the
	 * intent names one or else starts a new search.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		api = SearchService.getInstanceOrNull();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing mode extra reads as 0, which selects agent search.
			mode = extras.getInt("mode");
			latitude = extras.getString("latitude");
			longitude = extras.getString("longitude");
			officeName = extras.getString("officename");
			address = extras.getString("address");

			firstName = extras.getString("fName");
			lastName = extras.getString("lName");

			street = extras.getString("street");
			zip = extras.getString("zip");
			city = extras.getString("city");
			state = extras.getString("state");
			number = extras.getString("number");

		}

		footerView = View.inflate(this, AppResources.LayoutIds.search_list_footer, null);

		countText = (TextView) footerView.findViewById(AppResources.Ids.countText);

		nextPageButton = (Button) footerView.findViewById(AppResources.Ids.nextPageButton);

		nextPageButton.setOnClickListener(this);

		footerView.findViewById(AppResources.Ids.disclimerLogo).setVisibility(View.INVISIBLE);
		footerView.findViewById(AppResources.Ids.courtesyText).setVisibility(View.INVISIBLE);

		// check for previously saved search response
		String cacheKey = getIntent().getStringExtra("chacheParam");
		// The cache key comes from the extra named chacheParam; a hit skips the network request.
		response = (Response) AppCache.getInstance().get(cacheKey);

		// When the app has been killed and restarted, the method stops here, before any search or
		// display.
		if (ProjectUtil.checkAppKilled(this)) {
			return;
		}

		// When a cached response is shown, these parameters are not used.
		Map<String, Object> params = buildSearchParams();

		if (response == null)
			search(params);
		else
			showResults();
	}

	/**
	 * Returns false while a search is running, which shows no menu. Ids 3 (sort) and 4 (home) are
	 * handled in handleMenuAction.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (SplashSearch.searchInProgress)
			return false;

		menu.add(0, 3,
				4,
				"Sort results").setIcon(
				AppResources.Drawables.menu_sort);
		
		menu.add(0, 4,
				6, "Home").setIcon(
				AppResources.Drawables.menu_home);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}

	public void onPause() {
		super.onPause();
	}

	public void onRestart() {
		super.onRestart();
	}

	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60000).build(this, getString(AppResources.Strings.flurry_key)); // 30 mins
		// Each onStart opens an analytics session, and the matching onStop ends it.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

}

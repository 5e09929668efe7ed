/*
 * Sells access to either one book or all books through an in-app billing helper. onCreate chooses
 * a layout and reads the book name and id from the launching Intent. If a required package is
 * installed and enabled, it starts billing setup. When setup succeeds, updateButtons reads the
 * stored content list to choose product ids, prices and which buttons to show. A button tap calls
 * startPurchase, which records the purchase kind and title in static App fields; the result
 * listener reads them to rewrite and re-encrypt the list, then shows a dialog that closes the
 * screen.
 */
package com.pririro.book;

import static app.strings.StringDecoder.decode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririro.book.billing.BazaarBilling;
import com.pririro.book.billing.BillingResult;
import com.pririro.book.billing.Purchase;
import com.pririro.book.lib.App;
import com.pririro.book.lib.ContentStore;
import com.pririro.bookbazaar.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Purchease extends AppCompatActivity {

	private static final String tag = decode(124);

	Context context;
	TextView titleView;
	TextView buyOneText;
	TextView buyAllText;

	Button buyAllButton;
	Button buyOneButton;

	ProgressBar loadingOneBar;
	ProgressBar loadingAllBar;
	
	BazaarBilling.PurchaseListener purchaseListener;
	BazaarBilling billing;
	ContentStore contentStore;
	/**
	 * busy is true from onCreate until billing setup ends, and onBackPressed refuses to leave
	 * while it is set; updateButtons resets the three state flags together and sets at most one of
	 * them.
	 */
	boolean needsRefresh = false, busy, partiallyPurchased, allPurchased,
			singleOnly;
	
	
	String bookId;
	String bookName;

	/**
	 * Default config file name, product ids and prices; updateButtons overwrites the ids and
	 * prices only when it finds matching lines in the stored list, otherwise these defaults stay.
	 */
	String configFile = decode(25);
	String allProductId = decode(26);
	String oneProductId = decode(27);
	String allPrice = decode(28);
	String onePrice = decode(29);

	/**
	 * One fixed input maps to a fixed text; any other value is parsed as a whole number and
	 * formatted, and text that fails to parse, such as "12.5", falls back to a fixed string. A
	 * null price throws at the first comparison, since equals is called on it.
	 */
	public static String formatPrice(String price) {
		if (price.equals(decode(107)))
			return decode(108);

		try {
			int intPrice = Integer.parseInt(price);
			return String.format(decode(109), intPrice);

		} catch (Exception e) {

		}
		return decode(110);
	}

	/**
	 * The dialog can't be cancelled by back or an outside tap, and its only button sets
	 * App.purchaseDone and finishes the activity, so a successful purchase always ends this
	 * screen.
	 */
	private void showMessageDialog(Context context, String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(decode(115), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.purchaseDone = true;
				Purchease.this.finish();
			}
		});
		
		builder.show();

	}

	/**
	 * The listener reads App.purchaseType and App.purchaseTitle when it runs, and those are
	 * assigned only after launchPurchaseFlow returns, so they must be set before the listener is
	 * called back.
	 */
	private void startPurchase(String productId, String title) {
		
		// A listener
		purchaseListener = new BazaarBilling.PurchaseListener() {
			
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				// On failure nothing is unlocked; the stored list is unchanged and the screen
				// stays open.
				if (result.isFailure()) {
					Log.d(decode(20), decode(21) + result);
					App.showMessage(context,context.getResources().getString(R.string.errorbazaar));
					return;
				}
				
				// The kind recorded by startPurchase decides whether only the current book's entry
				// or the all-books entry is rewritten.
				if(App.purchaseType.equals(decode(22)))
					unlockBook();
				else 
					unlockAllBooks();
				
				// Success
				showMessageDialog(context, context.getResources().getString(R.string.okbazaar),
						context.getResources().getString(R.string.you_just_purchase) + decode(23) + App.purchaseTitle + decode(24) + context.getResources().getString(R.string.you_just_purchase_c));
				
			}
		};

		// Perform the purchase
		billing.launchPurchaseFlow(this, productId, 10111, purchaseListener,
				decode(111));

		// After purchase completes, the listener will be called back
		// with the global values of bookid, bookName and title
		
		String message;
		
		// The title is a fixed string passed by the button handlers. Both branches record the same
		// book name and id and differ only in the purchase type and the message later shown in the
		// success dialog.
		if (title.equals(decode(112))){
			App.purchaseType = decode(113);
			App.purchaseBookName = bookName;
			App.purchaseBookId = bookId;
			message = context.getResources().getString(R.string.unlock_all_message);
		}else{
			App.purchaseType = decode(114);				
			App.purchaseBookName = bookName;
			App.purchaseBookId = bookId;
			message = bookName;
		}
		
		App.purchaseTitle = message;
	}

	/**
	 * Returns false when the package isn't installed and otherwise its ApplicationInfo enabled
	 * flag; flags 0 requests no extra information.
	 */
	public static boolean isPackageEnabled(String packageName, PackageManager pm) {
		boolean isEnabled = true;
		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			isEnabled = info.enabled;
		} catch (NameNotFoundException e) {
			isEnabled = false;
		}

		return isEnabled;
	}

	/**
	 * The helper is built from the config file's content read through ShowContent.readContent.
	 * Setup is asynchronous: its listener clears busy and either shows an alert or fills in the
	 * buttons through updateButtons. Exceptions thrown directly by startSetup are caught and
	 * reported too, so busy is cleared on failure, on success and on a throw.
	 */
	private void setUpBilling() {
		// Init billing
		billing = new BazaarBilling(context, ShowContent.readContent(decode(34)
				+ configFile, context));
		try {
			// Send and handle setup response
			billing.startSetup(new BazaarBilling.SetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						// Failed. Show alert
						busy = false;
						App.showAlert(context, decode(13),
								decode(14) + result.getMessage());
						Log.d(decode(15), decode(16) + result);
						return;
					}

					// Success. Not busy anymore
					busy = false;

					App.log(decode(17));				
					// Refresh button
					updateButtons();	
				}
			});

		} catch (Exception e) {
			busy = false;
			App.showAlert(context, decode(35),
					decode(36) + e.getMessage());
			return;
		}
	}

	/**
	 * Decrypts the stored list and rebuilds it line by line as id, product id and price. The line
	 * whose id equals bookId gets a fixed product id, then the list is encrypted and saved. Every
	 * line needs at least three fields or books[2] throws; lines that don't match are only
	 * trimmed.
	 */
	private void unlockBook() {
		// Current list
		
		String currentList = ShowContent.readContent(
				contentStore.load(decode(37)),
				context);
		
		App.log(decode(38));
		
		String newList = decode(39);
		
		String[] lines = currentList.split(decode(40));
		for(int i = 0; i < lines.length; i++){
			
			String[] books = lines[i].split(decode(41));
			String id = books[0].trim();
			String productId = books[1].trim();
			
			String price = books[2].trim();
			
			// Change the product id of the current book
			if(id.equals(bookId))
				productId = decode(42);
			
			// Save book, product id and price
			String newEntry = id + decode(43) + productId
					+ decode(44) + price;
			newList += newEntry;
			// The separator goes after every entry but the last, so three input lines give three
			// entries with two separators and no trailing one.
			if(i != lines.length-1)
				newList += decode(45);
		}
		
		
		App.log(newList);
		
		// Encrypt and store updated list
		contentStore.save(decode(46),
				encrypt(newList, context));	
	
		
		
	}

	/**
	 * Rewrites every line in a short two-field form except the one whose id matches a fixed value.
	 * That line keeps its third field as price and gets a fixed product id. Every line needs at
	 * least two fields, and the matching one needs three.
	 */
	private void unlockAllBooks() {
		
		App.log(decode(47));
		
		// Current list
		String currentList = ShowContent.readContent(
				contentStore.load(
						decode(48)),
				context);

		String updatedList = decode(49);
		String[] lines = currentList.split(decode(50));

		for (int i = 0; i < lines.length; i++) {

			String[] book = lines[i].split(decode(51));
			String id = book[0].trim();

			String productId = book[1].trim();

			String price = decode(52);

			if (id.equals(decode(53))) {
				price = book[2].trim();
				productId = decode(54);
			}

			String newEntry;
			// Entry without price, or with price
			if (price.equals(decode(55)))
				newEntry = id + decode(56) + productId;
			else
				newEntry = id + decode(57) + productId
						+ decode(58) + price;

			updatedList += newEntry;
			
			if(i != lines.length-1)
				updatedList += decode(59);

		}
		
		App.log(updatedList);
		
		// Encrypt and store updated list
		contentStore.save(decode(60),
				encrypt(updatedList, context));		

	}

	/**
	 * The first loop takes the all-books product id and price from the first line that contains a
	 * fixed marker. The second takes this book's id and price unless its value contains another
	 * marker, in which case the defaults stay. It then sets one of three states from markers found
	 * anywhere in the decrypted text. If none match, all flags stay false and the views keep their
	 * findViews state.
	 */
	private void updateButtons() {
		titleView.setText(bookName);
		
		// Content
		String data = ShowContent.readContent(contentStore.load(decode(61)), context);
		
		String lines[] = data.split(decode(62));
		
		// Product id and price for all books
		for(int i = 0; i < lines.length; i++){
			if(lines[i].contains(decode(63))){
				// Split 
				String[] words = lines[i].split(decode(64));
				allProductId = words[1].trim();
				allPrice = words[2].trim();				
				break;
			}
		}
		
		// Look for a valid IAP id for current book
		for(int i = 0; i < lines.length; i++){
			
			// Each line needs at least two fields, or words[1] throws before bookId is even
			// compared; the search stops at the first matching line.
			String[] words = lines[i].split(decode(65));
			String bid = words[0].trim();
			
			String value = words[1].trim();
			
			// Found our book
			if(bid.equals(bookId)){
				
				App.log(decode(66) + value);

				if(!value.contains(decode(67))){
					oneProductId = value;
					onePrice = words[2].trim();
				}
				break;
			}
		}

		// Possible states
		partiallyPurchased = false;
		singleOnly = false;
		allPurchased = false;
		
		
		// The branches are tested in order and the first match wins; in the all-purchased branch
		// the one-book button is hidden while its text stays visible.
		if(data.contains(decode(68)) && data.contains(decode(69))){
			allPurchased = true;
			partiallyPurchased = false;
			singleOnly = false;
			
			buyAllText.setVisibility(View.VISIBLE);
			
			buyAllButton.setVisibility(View.VISIBLE);
			buyOneButton.setVisibility(View.GONE);
			buyOneText.setVisibility(View.VISIBLE);
			
			loadingOneBar.setVisibility(View.GONE);

		}else if(data.contains(decode(70)) && !data.contains(decode(71))){
			allPurchased = false;
			partiallyPurchased = true;
			singleOnly = false;
			
			buyAllText.setVisibility(View.VISIBLE);
			buyAllButton.setVisibility(View.VISIBLE);
			
			loadingOneBar.setVisibility(View.GONE);
			loadingAllBar.setVisibility(View.GONE);

			buyOneButton.setVisibility(View.VISIBLE);
			buyOneText.setVisibility(View.VISIBLE);

		}else if(!data.contains(decode(72))){	
			allPurchased = false;
			partiallyPurchased = false;
			singleOnly = true;
			
			buyAllButton.setVisibility(View.GONE);
			buyAllText.setVisibility(View.GONE);
			loadingAllBar.setVisibility(View.GONE);

			buyOneButton.setVisibility(View.VISIBLE);			
			buyOneText.setVisibility(View.VISIBLE);
		}			

		// Update status
		needsRefresh = false;

		// Show buttons and hide loading bars for the current state
		if (partiallyPurchased) {
			buyOneButton.setVisibility(View.VISIBLE);
			loadingOneBar.setVisibility(View.GONE);

			buyAllButton.setVisibility(View.VISIBLE);
			loadingAllBar.setVisibility(View.GONE);

		} else if (allPurchased) {
			buyAllButton.setVisibility(View.VISIBLE);
			loadingAllBar.setVisibility(View.GONE);

		} else if (singleOnly) {
			buyOneButton.setVisibility(View.VISIBLE);
			loadingOneBar.setVisibility(View.GONE);

		}
		App.log(decode(73) + oneProductId);
		App.log(decode(74)+ allProductId);		
		
		
		// Prices in button titles
		buyOneButton.setText(context.getResources().getString(R.string.unlock_one_message) + decode(75) + formatPrice(onePrice) + decode(76));
		buyAllButton.setText(context.getResources().getString(R.string.unlock_all_message) + decode(77) + formatPrice(allPrice) + decode(78));
		
		// Set actions for the buttons
		buyOneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startPurchase(oneProductId, decode(18));
			}
		});
		buyAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startPurchase(allProductId, decode(19));
			}
		});
	}

	/**
	 * Encrypts the text's bytes with a cipher keyed by MainActivity.encryptionKey.getBytes(),
	 * which uses the platform default charset. It returns a fixed prefix followed by the Base64
	 * text, and Base64.DEFAULT inserts line breaks. Each failure is printed and shown in an alert,
	 * and a fixed string is returned in place of ciphertext, which the callers then save.
	 */
	public String encrypt(String value, Context context){
		App.log(decode(79));
		decode(80);
		String digest;
		try {
			byte[] rawData = value.getBytes(decode(81));

			SecretKeySpec skeySpec = new SecretKeySpec(
					MainActivity.encryptionKey.getBytes(), decode(82));
			Cipher cipher = Cipher.getInstance(decode(83));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(rawData);
			
			digest = Base64.encodeToString(encrypted, Base64.DEFAULT);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			App.showAlert(context, decode(84),
					decode(85) + e.getMessage());
			return decode(86);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			App.showAlert(context, decode(87), decode(88) + e.getMessage());
			return decode(89);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			App.showAlert(context, decode(90), decode(91)
					+ e.getMessage());
			return decode(92);
		} catch (BadPaddingException e) {
			e.printStackTrace();
			App.showAlert(context, decode(93), decode(94) + e.getMessage());
			return decode(95);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			App.showAlert(context, decode(96), decode(97) + e.getMessage());
			return decode(98);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			App.showAlert(context, decode(99), decode(100) + e.getMessage());
			return decode(101);
		} catch (Exception e) {
			e.printStackTrace();
			App.showAlert(context, decode(102), decode(103)
					+ e.getMessage());
			return decode(104);
		}
		App.log(decode(105));
		return decode(106) + digest;
	}

	/**
	 * Until updateButtons runs, the buttons are hidden and only the one-book loading bar shows;
	 * buyOneText keeps its layout visibility.
	 */
	public void findViews() {
		titleView = findViewById(R.id.title);
		buyOneText = findViewById(R.id.buy_one_text);
		buyAllText = findViewById(R.id.buy_all_text);

		buyAllButton = findViewById(R.id.buy_all);
		buyOneButton = findViewById(R.id.buy_one);
		loadingOneBar = findViewById(R.id.loading_one);
		loadingAllBar = findViewById(R.id.loading_all);

		// Only the loading bar is visible at startup
		buyAllButton.setVisibility(View.GONE);
		buyAllText.setVisibility(View.GONE);		
		buyOneButton.setVisibility(View.GONE);
		
		loadingOneBar.setVisibility(View.VISIBLE);
		loadingAllBar.setVisibility(View.GONE);

		// Typefaces
		buyOneButton.setTypeface(App.typeface);
		buyAllButton.setTypeface(App.typeface);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/*
		 * Pass on the activity result to the helper for handling
		 */
		Log.d(decode(118), decode(119) + requestCode + decode(120)
				+ resultCode + decode(121) + data);
		if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			// Not handled by Billing
			// Call the superclass
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(decode(122), decode(123));
		}
	}

	/**
	 * While busy, a message is shown instead of leaving the screen.
	 */
	@Override
	public void onBackPressed() {
		App.log(decode(116) + busy);
		if (busy) {
			App.showMessage(context, decode(117));
		} else
			super.onBackPressed();
	}

	/**
	 * Order matters here: the layout must be set before findViews, and busy is set before setup so
	 * back is blocked until the setup callback. contentStore and the extras are read before
	 * setUpBilling because updateButtons needs them. If the package check fails, billing is never
	 * created and busy is cleared at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout;

		if (Settings_Activity.isDarkMode(this)) {
			// Set dark layout
			layout = R.layout.purchease_dark;
			App.applyDarkTheme(this);
		} else
			// Day layout
			layout = R.layout.purchease;

		setContentView(layout);

		context = this;
		busy = true;
		findViews();

		contentStore = new ContentStore(context);
		Intent intent = getIntent();
		bookName = intent.getStringExtra(decode(30));
		bookId = intent.getStringExtra(decode(31));

		// Check that the required package is enabled
		if (!isPackageEnabled(decode(32),
				context.getPackageManager())) {
			busy = false;
			App.showMessage(context, decode(33));
		} else {
			setUpBilling();
		}
	}

	/**
	 * Disposes the helper only if setup created it, then drops the reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release the billing helper
		if (billing != null)
			billing.dispose();
		
		billing = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passes the refresh flag and this activity to App.handlePause on every pause.
		App.handlePause(needsRefresh, this);
	}
}

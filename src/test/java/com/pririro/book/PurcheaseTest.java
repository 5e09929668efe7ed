/*
 * Robolectric tests of the Purchease screen against the store package that StoreStandIn installs.
 * open only creates the screen; ready also installs the store with its purchase screen and
 * delivers the setup answer. pay signs an answer for the requested sku with the private key
 * matching the configured public key, and bookList reads the book list back through ContentStore
 * and ShowContent, decrypting as the app does.
 */
package com.pririro.book;

import static com.pririro.book.billing.BazaarBilling.EXTRA_DATA;
import static com.pririro.book.billing.BazaarBilling.EXTRA_SIGNATURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;

import com.pririro.book.billing.StoreStandIn;
import com.pririro.book.lib.App;
import com.pririro.book.lib.ContentStore;
import com.pririro.bookbazaar.R;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurcheaseTest {

	// Private half of the stand-in seller key in assets/config/bazaar.txt: only tests sign paid answers
	static final String SELLER_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgGPTdTUCRGOCXHo4OvuJOLpzMvcAFr9m0blHoZjPBDmT9C9byRWTQZyDMD3itoK9phAVzr8vb4imSNCfUJRcckOpxKYcvmK2oWUVkdE1lX1VWFib4iBJg1bNoC33Inm2CdZSVKrSo67uwMBboEIuPIzqLgPUloJuj57Ecw0f+wL7eYI+xjpEeXPYEJQbYXhQ8voi9rAj5oXfHekiTcQYjEBmHafTxg2rHGVvszVvM6n+30sLgocadveul3F1mdlpmjP65y6DHN5ciCScx6PXUdCVTsqmiyyakcS9Wbkmn0GVYY32vay0TiDR5vrZoQwA0eo+xBT7KVrjp6OMiHoS5KkHKS4myXMQO4eVO1dhBJMVWnBpKN10ZGZfViAr6G1LilyYSmLDWI4IA23c1C6IVP32OQ6hQgF7DfZjVySpIFY+yhsRun7r86MJIOcOuUQlEtNHUG7XDwTzhp/aFg0EwzA/WlSU645K39eLHOWlIzHDT8UfXYuOoSvkDzNppfUGTaqIeNSg6jpk/MEJM6UUEPq2/uqRqNfNJ5UNaAPEdMGLFH9wo7d9DlQEP2Q+hQBUtLzaBbxEHswRREkojT2RKTlHxanzYOmX0KDgQJvlcAa6hhuPfUaNaTm9OnEew/sWGmca1qVOyhz+DJKDH2+X1mi6jeVHvtvG/A2zeosorHoN50JtSjOKwKNJuEB4hliHBV7oXoWHiCzHuLIC1x5gI1f5ETkKC3hA5J9MkAywV065KxtevPAbnh0J2m3uw2YGPXdgBWJGRauS38u3ikVJwGFucDHC6bvhTXO";

	/**
	 * JUnit makes a new instance for each test, so these come from the application Robolectric
	 * gives that test.
	 */
	Context context = RuntimeEnvironment.getApplication();
	ContentStore store = new ContentStore(context);

	// Created only: the store's setup answer waits on the main looper
	Purchease open() {
		Intent intent = new Intent(context, Purchease.class).putExtra("bookName", "Book One")
				.putExtra("bookId", "b1");
		// Only create runs, so the activity is neither started nor resumed.
		return Robolectric.buildActivity(Purchease.class, intent).create().get();
	}

	Purchease ready() {
		StoreStandIn.install(context, true);
		Purchease screen = open();
		// Running the main looper delivers the answer that startSetup posted.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	// The store's paid answer to the screen's purchase request; forged data fails its signature
	void pay(Purchease screen, boolean forged) throws Exception {
		// The started request supplies the sku, so the signed productId matches what the screen
		// asked for.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		String data = "{\"productId\":\"" + request.getStringExtra("sku") + "\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(SELLER_KEY, Base64.DEFAULT))));
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
		// A forged answer appends a space after signing, so its bytes no longer match the
		// signature and BazaarBilling reports UNVERIFIED.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(EXTRA_DATA, forged ? data + " " : data).putExtra(EXTRA_SIGNATURE, signature));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String bookList() {
		return ShowContent.readContent(store.load("books"), context);
	}

	String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void opensBusyUntilTheStoreAnswersThenOffersBoth() {
		StoreStandIn.install(context, true);
		Purchease screen = open();
		assertEquals(View.VISIBLE, screen.loadingOneBar.getVisibility());
		assertEquals(View.GONE, screen.buyOneButton.getVisibility());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertEquals("Please wait", ShadowToast.getTextOfLatestToast());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Book One", screen.titleView.getText().toString());
		assertEquals(View.GONE, screen.loadingOneBar.getVisibility());
		assertEquals("This book (1,000 Toman)", screen.buyOneButton.getText().toString());
		assertEquals("All books (5,000 Toman)", screen.buyAllButton.getText().toString());
		assertEquals(View.VISIBLE, screen.buyAllButton.getVisibility());
	}

	@Test
	public void offersFollowTheBookList() {
		// Book list rows read id,name,price; these assertions require a zero price to hide buy-one
		// and a missing all row to hide buy-all.
		store.save("books", "b1,book_one,1000");
		Purchease screen = ready();
		assertEquals(View.VISIBLE, screen.buyOneButton.getVisibility());
		assertEquals(View.GONE, screen.buyAllButton.getVisibility());

		store.save("books", "b1,book_one,0\nall,none,5000");
		screen = ready();
		assertEquals(View.GONE, screen.buyOneButton.getVisibility());
		assertEquals(View.VISIBLE, screen.buyAllButton.getVisibility());
	}

	@Test
	public void buyingThisBookStoresItBoughtEncrypted() throws Exception {
		Purchease screen = ready();
		screen.buyOneButton.performClick();
		pay(screen, false);
		File saved = new File(context.getFilesDir(), "books");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("enc:"));
		assertEquals("b1,none,1000\nb2,book_two,2000\nb3,book_three,3000\nall,all_books,5000", bookList());
		assertEquals("You have bought Book One - thank you!", dialogMessage());

		// Cleared first, so the assertion below proves that the OK button set it.
		App.purchaseDone = false;
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(App.purchaseDone);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void buyingAllBooksMakesEveryBookFree() throws Exception {
		Purchease screen = ready();
		screen.buyAllButton.performClick();
		pay(screen, false);
		assertEquals("b1,book_one,0\nb2,book_two,0\nb3,book_three,0\nall,none,5000", bookList());
		assertEquals("You have bought All books - thank you!", dialogMessage());
	}

	@Test
	public void unpaidOrForgedAnswersChangeNothing() throws Exception {
		Purchease screen = ready();
		screen.buyOneButton.performClick();
		StoreStandIn.answer(screen);
		assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());

		screen.buyOneButton.performClick();
		pay(screen, true);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(new File(context.getFilesDir(), "books").exists());
	}

	@Test
	public void aMissingStoreOrPurchaseScreenStopsTheSetup() {
		Purchease screen = open();
		assertEquals("Bazaar is not installed", ShadowToast.getTextOfLatestToast());
		assertNull(screen.billing);

		StoreStandIn.install(context, false);
		open();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Billing", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void backClosesTheReadyScreen() {
		// Once the setup answer has arrived, back closes the screen instead of toasting.
		Purchease screen = ready();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void darkModeOpensInTheDarkTheme() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dark_mode", true).commit();
		Purchease screen = ready();
		TypedValue light = new TypedValue();
		screen.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
		assertEquals(0, light.data);
		assertEquals(View.VISIBLE, screen.buyAllButton.getVisibility());
	}

	@Test
	public void formatPrice() {
		assertEquals("Free", Purchease.formatPrice("0"));
		assertEquals("1,000 Toman", Purchease.formatPrice("1000"));
		assertEquals("-", Purchease.formatPrice("1.5"));
	}
}

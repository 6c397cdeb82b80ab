/*
 * Tests printing and search end to end. Notes go in through the list or the native layer, print
 * output is read from the page NotePrinter loads, and search is driven through SearchActivity's
 * widgets. The static printed() helper completes each print and checks the printer released its
 * WebView, so a test can print again and compare pages.
 */
package com.meltanix.dnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.meltanix.shared.SearchActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import app.ui.NotePrinter;

public class SearchPrintTest extends AppTest {

	/** The page NotePrinter loaded; once loaded, it goes to the print framework. */
	static String printed() {
		// The WebView is read before the print is finished, because printing nulls the static
		// field, as the last assertion checks.
		WebView webView = NotePrinter.webView;
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The log is cleared first so the print-feature match below can only come from this
		// onPageFinished call.
		ShadowLog.clear();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("android.software.print")));
		assertNull(NotePrinter.webView);
		return page;
	}

	@Test
	public void printFromListAndViewer() {
		add(0, "Groceries", "milk & <eggs>");
		context(R.id.mnuPrint, 0);
		String page = printed();
		// The page must use the note title as its HTML title and escape &, < and > in the body.
		assertTrue(page, page.contains("<title>Groceries</title>") && page.contains("milk &amp; &lt;eggs&gt;"));
		NoteV noteV = tap(0);
		noteV.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPrint));
		// Printing from the viewer's menu must yield exactly the page printed from the list's
		// context menu.
		assertEquals(page, printed());
	}

	@Test
	public void printedListDrawingAndLockedNote() {
		NDK.add(1, "todo", 0, 0, null, "V211done\u001D00open", false);
		NDK.add(2, "sketch", 0, 0, null, "|GEAAGEAAIAAAGEAA", false);
		NDK.setPassword("p");
		NDK.add(3, "safe", 0, 0, null, "hidden words", true);
		NDK.setPassword("q");
		// The checklist's entries print as checked or unchecked boxes, each with its own left
		// margin.
		assertTrue(NDK.print(1).contains("<div style=\"margin-left:1em\">&#9745; done</div><div style=\"margin-left:0em\">&#9744; open</div>"));
		assertTrue(NDK.print(2).contains("<path d=\"M100 100 L128 100 \""));
		// With the password changed after the note was saved, its printed page keeps the heading
		// but leaves out the body.
		assertTrue(NDK.print(3).contains("<h1>safe</h1>") && !NDK.print(3).contains("hidden"));
	}

	@Test
	public void searchOpensResultAndKeepsHistory() {
		add(0, "Shopping", "buy milk");
		add(0, "Work", "call Milan");
		add(0, "Other", "nothing");
		NDK.setPassword("p");
		NDK.add(3, "Safe", 0, 0, null, "milk code", true);
		dNote.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSearch));
		Intent intent = started(dNote);
		SearchActivity search = open(SearchActivity.class, intent);
		search.searchButton.performClick();
		// An empty query runs no search, so results stays null rather than empty.
		assertNull(search.results);
		search.searchField.setText("MIL");
		search.searchButton.performClick();
		// "MIL" matches case-insensitively in title or text ("call Milan", "buy milk"), giving two
		// results. The locked "Safe" note is not among them, though its text holds "milk" and the
		// password it was saved under is still set.
		assertEquals(2, search.results.length);
		assertEquals("Work", search.results[0].title);
		assertEquals("buy milk", search.results[1].detail);
		search.onItemClick(null, null, 1, 1);
		back(dNote, intent, search);
		// Tapping result 1 sends its rowId back to the list as the "rowid" extra.
		assertEquals(search.results[1].rowId, started(dNote).getIntExtra("rowid", 0));
		search.searchField.setText("work");
		search.searchButton.performClick();
		search.searchField.setText("");
		search.searchField.performClick();
		// Clicking the emptied field offers past queries, newest first. The empty search is not
		// recorded.
		assertArrayEquals(new CharSequence[] {"work", "MIL"}, shadowOf(dialog()).getItems());
		pick(1);
		// Picking a history entry fills the field and reruns the search.
		assertEquals("MIL", search.searchField.getText().toString());
		assertEquals(2, search.results.length);
	}
}

/*
 * Tests NodesListAdapter. It lists node names, swaps in a contact name when a node's email matches
 * a contact, keeps a checked flag per node and reports every change to the listener passed to its
 * constructor. A stub contacts provider answers the email lookups, and rows are built with getView
 * against a plain FrameLayout parent.
 */
package com.cyrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodesListAdapterTest {

  /** The phone's contacts: one contact, Ann, with the email ann@x.com. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(new String[] {Email.DISPLAY_NAME});
      if (uri.equals(Email.CONTENT_URI) && sel.equals(Email.DATA + " = ?") && args[0].equals("ann@x.com")) {
        c.addRow(new Object[] {"Ann"});
      }
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private final List<String> toggles = new ArrayList<>();
  /**
   * The listener reads the label from the button's parent row, so each record is the shown text
   * and the new state, such as "node-b=true".
   */
  private final NodesListAdapter adapter = new NodesListAdapter(RuntimeEnvironment.getApplication(),
      (button, checked) -> toggles.add(((TextView) ((View) button.getParent())
          .findViewById(R.id.nodeName_textview)).getText() + "=" + checked));
  private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

  private View row(int position) {
    return adapter.getView(position, null, parent);
  }

  private String text(int position) {
    return ((TextView) row(position).findViewById(R.id.nodeName_textview)).getText().toString();
  }

  private CheckBox box(View row) {
    return (CheckBox) row.findViewById(R.id.bSend_checkbox);
  }

  @Test
  public void showsNodesWithContactNamesAndSelectsThem() {
    // The stub is registered under the contacts authority before any email is added, so lookups
    // reach it.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    adapter.addNode("node-a");
    adapter.addNode("node-b");
    adapter.addNode("node-c");
    // Adding node-a a second time leaves the count at three.
    adapter.addNode("node-a");
    adapter.addNodeEmail("node-a", "ann@x.com");
    adapter.addNodeEmail("node-c", "bob@x.com");

    assertEquals(3, adapter.getCount());
    assertEquals(Arrays.asList("Ann (ann@x.com)", "node-b", "bob@x.com"),
        Arrays.asList(text(0), text(1), text(2)));
    assertFalse(box(row(1)).isChecked());

    // The same row view is clicked twice, while the state is read from freshly built rows. This
    // shows the checked flag is kept in the adapter, not only in the view.
    View second = row(1);
    box(second).performClick();
    assertTrue(box(row(1)).isChecked());
    box(second).performClick();
    assertFalse(box(row(1)).isChecked());
    assertEquals("node-b=true", toggles.get(0));
    assertEquals("node-b=false", toggles.get(toggles.size() - 1));

    // a recycled row takes the position and checked state of the node it is bound to
    box(second).performClick();
    // The row last bound to node-b (checked) is rebound to position 2, so it must show node-c's
    // unchecked state. Its click must then toggle node-c and leave node-b checked.
    View recycled = adapter.getView(2, second, parent);
    assertFalse(box(recycled).isChecked());
    box(recycled).performClick();
    assertTrue(box(row(1)).isChecked() && box(row(2)).isChecked());

    toggles.clear();
    // Every node becomes checked and each one is reported. Only membership is checked, so the
    // order of the reports does not matter.
    adapter.selectAllNodes();
    assertTrue(box(row(0)).isChecked() && box(row(1)).isChecked() && box(row(2)).isChecked());
    assertTrue(toggles.containsAll(Arrays.asList("Ann (ann@x.com)=true", "node-b=true", "bob@x.com=true")));

    // Removing node-b shifts the later node up to position 1.
    adapter.removeNode("node-b");
    assertEquals(Arrays.asList("Ann (ann@x.com)", "bob@x.com"), Arrays.asList(text(0), text(1)));
  }
}

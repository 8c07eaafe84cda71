/*
 * Tests a Swing picker by building a small folder layout in a temporary directory and opening the
 * picker on it with three icon paths followed by file paths. Each check runs on the event thread:
 * it expands rows, selects them, then ends with OK, Cancel or a window close. It then reads back
 * the tree rows, the list model, the cell icons and fullFileArray. The fields a through z and dir
 * are rebuilt for each test, and close disposes the window afterwards.
 */
package ixdelia;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real picker window through its tree, list and buttons; needs a display (Xvfb). */
public class TreeDirTest
{
	/**
	 * A fresh root is made for every test and deleted after it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File a, b, empty, x, y, z;
	TreeDir dir;

	@Before
	public void makeTree() throws Exception
	{
		// The root is made canonical so the expected paths have no relative parts, because row
		// compares the path strings exactly.
		a = new File(tmp.getRoot().getCanonicalFile(), "a");
		b = new File(a, "b");
		empty = new File(a, "empty");
		b.mkdirs();
		empty.mkdirs();
		x = new File(b, "x.int");
		y = new File(a, "y.bout");
		z = new File(a, "z.$PJ");
		// other.txt is the only file whose extension is expected to be left out when a is
		// expanded.
		for (File f : new File[] { x, y, z, new File(a, "other.txt") })
			f.createNewFile();
	}

	@After
	public void close() throws Exception
	{
		// dir is still null if the constructor threw, so there is no window to dispose.
		if (dir != null)
			onEdt(() -> dir.frame.dispose());
	}

	/** The program's args: the three icons, then paths. */
	String[] args(String... paths)
	{
		// The icons come in the order frame, file, folder, and the descriptions checked by iconOf
		// depend on that order.
		List<String> args = new ArrayList<String>(Arrays.asList("icons/frame.png", "icons/file.png", "icons/folder.png"));
		args.addAll(Arrays.asList(paths));
		return args.toArray(new String[0]);
	}

	void open(String... paths)
	{
		dir = new TreeDir(args(paths));
	}

	/** The visible row showing f, found by the full path the picker itself builds, or null. */
	TreePath row(File f)
	{
		for (int r = 0; r < dir.tree.getRowCount(); r++) {
			TreePath p = dir.tree.getPathForRow(r);
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
			// Only visible rows are scanned, so a child whose parent is collapsed gives null.
			if (TreeDir.getFullFile(n, n.toString()).equals(f.getPath()))
				return p;
		}
		return null;
	}

	void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	List<String> listed()
	{
		List<String> l = new ArrayList<String>();
		for (Object o : dir.listModel.toArray())
			l.add(o.toString());
		return l;
	}

	@Test
	public void opensWithAncestorsOfEachPathExpanded() throws Exception
	{
		final List<String> offEdt = new ArrayList<String>();
		// The second path does not exist, and the test asserts that neither it nor its missing
		// parent gets a row.
		dir = new TreeDir(args(x.getPath(), new File(a, "missing/deeper.int").getPath())) {
			@Override
			public void treeExpanded(TreeExpansionEvent event)
			{
				// the window is painted on the event thread once shown, so no other thread may change the tree then
				if (frame.isShowing() && !SwingUtilities.isEventDispatchThread())
					offEdt.add(event.getPath().toString());
				super.treeExpanded(event);
			}
		};
		assertEquals(new ArrayList<String>(), offEdt);
		onEdt(() -> {
			assertTrue(dir.tree.isExpanded(row(b)));
			assertNotNull(row(x));
			// x is a file, so it is shown under the expanded b but is not itself expanded.
			assertFalse(dir.tree.isExpanded(row(x)));
			assertNull(row(new File(a, "missing")));
		});
	}

	@Test
	public void expandingShowsSubfoldersAndTheThreeExtensionsOnce() throws Exception
	{
		open(a.getPath());
		onEdt(() -> {
			TreePath pa = row(a);
			dir.tree.expandPath(pa);
			DefaultMutableTreeNode na = (DefaultMutableTreeNode) pa.getLastPathComponent();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < na.getChildCount(); i++)
				names.add(na.getChildAt(i).toString());
			// The names are sorted because the order of the children is not asserted.
			names.sort(null);
			assertEquals(Arrays.asList("b", "empty", "y.bout", "z.$PJ"), names);
			assertTrue(((DefaultMutableTreeNode) row(empty).getLastPathComponent()).isLeaf());
			Object nb = row(b).getLastPathComponent();
			dir.tree.expandPath(row(b));
			// Collapsing and re-expanding a must keep its four children and the same node object
			// for b, and b stays expanded, so x is still visible.
			dir.tree.collapsePath(pa);
			dir.tree.expandPath(pa);
			assertEquals(4, na.getChildCount());
			assertSame(nb, row(b).getLastPathComponent());
			assertNotNull(row(x));
		});
	}

	String iconOf(File f)
	{
		TreePath p = row(f);
		JLabel c = (JLabel) dir.tree.getCellRenderer().getTreeCellRendererComponent(dir.tree,
				p.getLastPathComponent(), false, false, dir.tree.getModel().isLeaf(p.getLastPathComponent()),
				dir.tree.getRowForPath(p), false);
		// An ImageIcon built from a file name carries that name as its description.
		return ((ImageIcon) c.getIcon()).getDescription();
	}

	@Test
	public void filesAndFoldersGetTheirIcons() throws Exception
	{
		open(y.getPath());
		onEdt(() -> {
			assertEquals("icons/file.png", iconOf(y));
			assertEquals("icons/folder.png", iconOf(empty));
			assertEquals("icons/folder.png", iconOf(b));
		});
	}

	void select()
	{
		dir.tree.setSelectionPath(new TreePath(dir.m_model.getRoot()));
		dir.tree.addSelectionPath(row(b));
		dir.tree.addSelectionPath(row(y));
	}

	@Test
	public void selectingListsFullPathsAndDeselectingRemovesThem() throws Exception
	{
		open(y.getPath());
		onEdt(() -> {
			select();
			assertEquals(Arrays.asList(b.getPath(), y.getPath()), listed());
			dir.tree.removeSelectionPath(row(b));
			assertEquals(Arrays.asList(y.getPath()), listed());
			dir.tree.setSelectionPath(row(z));
			assertEquals(Arrays.asList(z.getPath()), listed());
		});
	}

	/** Selects rows, then ends the way end does; the window must be gone and finished set. */
	void pick(Runnable end) throws Exception
	{
		open(y.getPath());
		// a caller that waits for finished without sleeping must see it set
		Thread caller = new Thread(() -> { while (!dir.finished); });
		caller.setDaemon(true);
		caller.start();
		// The pause gives the spinning thread time to start before the picker ends.
		Thread.sleep(500);
		onEdt(() -> {
			select();
			end.run();
		});
		caller.join(5000);
		assertFalse(caller.isAlive());
		assertFalse(dir.frame.isDisplayable());
	}

	@Test
	public void okReturnsTheListedPaths() throws Exception
	{
		pick(() -> dir.buttonOK.doClick());
		assertArrayEquals(new String[] { b.getPath(), y.getPath() }, dir.fullFileArray);
	}

	@Test
	public void cancelAndClosingTheWindowReturnNothing() throws Exception
	{
		pick(() -> dir.buttonCancel.doClick());
		assertEquals(0, dir.fullFileArray.length);
		// pick opens a new picker each time, and the first window has already been asserted gone.
		pick(() -> dir.frame.dispatchEvent(new WindowEvent(dir.frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals(0, dir.fullFileArray.length);
	}
}

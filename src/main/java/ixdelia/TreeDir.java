package ixdelia;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Swing dialog that lets the user pick several drive, directory or file paths from a lazily loaded
 * tree. The chosen paths build up in a side list. A caller polls finished, then reads
 * fullFileArray.
 */
public class TreeDir implements TreeSelectionListener,TreeExpansionListener,ActionListener
{
	/**
	 * Invisible-style "Computer" root, whose children are the filesystem roots; it never maps to a
	 * real path.
	 */
	DefaultMutableTreeNode top;
	DefaultTreeModel m_model;
	JTree tree;
	JScrollPane treeView;
	JScrollPane textView;
	DefaultListModel listModel;
	JList list;
	JButton buttonOK,buttonCancel;
	JPanel pane;
	JFrame frame;
	/**
	 * Volatile so another thread polling for completion sees the write. Every path that sets it
	 * assigns fullFileArray first, so that array is visible once this reads true.
	 */
	public volatile boolean finished=false;
	public String fullFileArray[];
    /**
     * Expects at least three arguments: window icon path, file icon path, folder icon path; any
     * further arguments are paths whose ancestor directories are expanded before the frame is
     * shown.
     */
    public TreeDir(String args[])
    {
    	try {
			// If the system look and feel cannot be applied, the exception is ignored and Swing's
			// default look stays.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName());
		}
    	catch(Exception e)
    	{
    	}
    	listModel = new DefaultListModel();
    	list = new JList( listModel );
    	top = new DefaultMutableTreeNode( "Computer" );
    	File roots[] = File.listRoots();
    	for( int k = 0; k < roots.length; k++ )
        {
		// Each root gets a single placeholder child, which is what treeExpanded looks for before
		// listing the directory.
		if( roots[k].exists() )
	  	{
	    		DefaultMutableTreeNode node = new DefaultMutableTreeNode( roots[k] );
	    		// Placeholder child so the root can be expanded; filled in lazily on expansion
	    		node.add( new DefaultMutableTreeNode( "Retrieving..." ) );
	    		top.add( node );
	  	}
		}
    	m_model = new DefaultTreeModel( top );
	tree = new JTree( m_model );
	// Discontiguous selection lets the user pick several unrelated nodes, each of which
	// valueChanged adds to the list.
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    	tree.addTreeSelectionListener( this );
    	tree.addTreeExpansionListener( this );
    	final ImageIcon fileIcon = new ImageIcon( args[1] );
	final ImageIcon folderIcon = new ImageIcon( args[2] );
	tree.setCellRenderer(new MyRenderer(fileIcon, folderIcon));
	treeView = new JScrollPane( tree );
	textView = new JScrollPane( list );
	buttonOK=new JButton("OK");
	buttonCancel=new JButton("Cancel");
	buttonOK.addActionListener(this);
	buttonCancel.addActionListener(this);
	GridBagLayout gridbag = new GridBagLayout();
	pane=new JPanel();
    	pane.setLayout(gridbag);
	// Both scroll panes have the same weighty, but the tree's weightx of 6 against the list's 1
	// gives it most of any extra width.
	addComponent(treeView, 0, 0, 5, 19, 6, 10, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
	addComponent(textView, 5, 0, 5, 19, 1, 10, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
	addComponent(buttonOK, 7, 19, 1, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER);
	addComponent(buttonCancel, 8, 19, 1, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER);
	frame=new JFrame("Directories");
	frame.setSize(800,500);
	frame.add(pane);
	Image img = Toolkit.getDefaultToolkit().getImage(args[0]);
	frame.setIconImage(img);
	frame.setLocationRelativeTo(null);
	// Closing is left to the window listener below, so closing the frame yields an empty result
	// instead of exiting the program.
	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	for(int i=3;i<args.length;i++)
	{
		expandTree(tree, args[i]);
	}
	WindowListener listener=new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent w)
		{
			fullFileArray=new String[0];
			finished=true;
			frame.dispose();
		}
	};
	frame.addWindowListener(listener);
	frame.setVisible(true);
	
    }
    class MyRenderer extends DefaultTreeCellRenderer {
        Icon fileIcon;
		Icon folderIcon;

		public MyRenderer(Icon fileIcon, Icon folderIcon){
			this.fileIcon = fileIcon;
			this.folderIcon = folderIcon;
		}

		/**
		 * Called on every repaint, so each visible row checks the filesystem. Only a leaf that is
		 * an existing regular file gets the file icon; roots, directories and unexpanded nodes get
		 * the folder icon.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
						   boolean sel,
						   boolean expanded,
						   boolean leaf, int row,
						   boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);			
			
            String fullFile=getFullFile((DefaultMutableTreeNode)value, value.toString());
            File file = new File(fullFile);
			if (leaf && file.isFile()){
				setIcon(fileIcon);
			}
			else {
				setIcon(folderIcon);
			}
			return this;
		}
	}
    public void
    expandTree( JTree tree, String str)
    {
	File f = new File( str );
	TreePath parent = new TreePath( tree.getModel().getRoot() );
	expandFile( f, tree, parent );
    }

    /**
     * Walks from the tree root down the ancestors of f, matching each name against child labels.
     * Example: for C:\a\b\c.txt the names are C:\, a, b (f itself is excluded). Each expandPath
     * fires treeExpanded, which fills in the real children before the next name is searched. The
     * walk stops at the first name with no matching child.
     */
    void
    expandFile( File f, JTree tree, TreePath parent )
    {
	String name; 
	Vector v = new Vector();
	// Collect the ancestor directories, root first
	while( (f=f.getParentFile()) != null ) {
	    // A filesystem root has no parent and an empty or unusable getName, so its full path is
	    // used instead, matching the label of the root node.
	    if( f.getParentFile() != null )
		v.add( 0, f.getName() );
	    else
		v.add( 0, f.getPath() );
	}
	boolean exist = true; 
	Iterator i = v.iterator();
    while( i.hasNext() && exist ) {
	    name = (String)i.next();
	    TreeNode node = (TreeNode)parent.getLastPathComponent();
	    if( node.getChildCount() >= 0 ) {
		exist = false;
		for( Enumeration e=node.children(); e.hasMoreElements(); ) {
		    TreeNode n = (TreeNode)e.nextElement();
		    if (n.toString().compareTo(name)==0) {
			TreePath path = parent.pathByAddingChild( n );
			tree.expandPath( path );
			parent = path;
			exist = true;
			break;
		    }
		}
	    }
	    else 
		exist = false;
	}
    }
    private void addComponent(Component component, int gridx, int gridy, int gridwidth, int gridheight, int weightx, int weighty, int fill, int anchor){
    	GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx; 
        constraints.gridy = gridy;
		constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.fill = fill;  
        constraints.anchor = anchor;  
        pane.add(component, constraints);
    }
    /**
     * getPaths and isAddedPath share indexes, so entry i tells whether node i was selected or
     * deselected. Deselecting removes the first list entry equal to the rebuilt path string.
     */
    public void valueChanged(TreeSelectionEvent event)
    {
    	String fullFile;
    	DefaultMutableTreeNode nodes[]=getTreeNode(event.getPaths());
    	for(int i=0;i<nodes.length;i++)
    	{
    		fullFile=getFullFile(nodes[i], nodes[i].toString());
    		if(event.isAddedPath(i))
    		{
    			// The "Computer" node has no path, so selecting it adds nothing.
    			if(fullFile.compareTo("Computer")!=0)
    			listModel.addElement(fullFile);
    		}
    		else
    			listModel.removeElement(fullFile);
    	}
    }
	public void treeExpanded(TreeExpansionEvent event)
	{
		DefaultMutableTreeNode node=getTreeNode(event.getPath());
		// Only a node still holding exactly the placeholder is loaded; re-expanding an already
		// loaded node does nothing.
		if(node.getChildCount()!=1||!node.getChildAt(0).toString().equals("Retrieving..."))
			return;
		// Replace the placeholder with the directory's actual contents
		node.removeAllChildren();		
		String fullFile=getFullFile(node,node.toString());
		FilenameFilter only=new OnlyExt("$PJ","bout","int");
		String str[]=new File(fullFile).list(only);
		if(str!=null&&str.length!=0)
		{
			for(int i=0;i<str.length;i++)
			{
				DefaultMutableTreeNode tempNode=new DefaultMutableTreeNode(new File(str[i]));
				node.add(tempNode);
				// A child gets a placeholder only if listing it returns entries. Files (whose list
				// returns null) and empty or unreadable directories therefore show no expand
				// handle.
				String strTemp[]=new File(fullFile+File.separator+str[i]).list(only);
				if(strTemp!=null&&strTemp.length!=0)
					tempNode.add(new DefaultMutableTreeNode("Retrieving..."));
			}
		}
		// Tells the tree the node's children were replaced so the new rows are displayed.
		m_model.reload(node);
	}
    public void treeCollapsed(TreeExpansionEvent event)
    {
    	
    }
    /**
     * Prepends ancestor labels recursively until the parent is the "Computer" node. Example: child
     * a under root C:\ gives C:\\a, and the doubled separator is then collapsed to C:\a. The top
     * node itself returns "Computer".
     */
    static String getFullFile(DefaultMutableTreeNode node,String child)
    {
    	TreeNode parent=node.getParent();
    	if (parent != null&&parent.getParent()!=null) 
    		child=getFullFile((DefaultMutableTreeNode)parent,(parent+File.separator+child));
    	return child.replace(File.separator+File.separator,File.separator);
    }
    DefaultMutableTreeNode[] getTreeNode(TreePath paths[])
    {
    	DefaultMutableTreeNode nodes[]=new DefaultMutableTreeNode[paths.length];
    	for(int i=0;i<paths.length;i++)
    		nodes[i]=(DefaultMutableTreeNode)paths[i].getLastPathComponent();
    	return nodes;
    }
    DefaultMutableTreeNode getTreeNode(TreePath path)
    {
    	return (DefaultMutableTreeNode)path.getLastPathComponent();
    }
    /**
     * Cancel empties the list first, so it yields an empty array. OK yields the current list
     * contents in the order they were added.
     */
    public void actionPerformed(ActionEvent e)
    {
    	Object source=e.getSource();
    	if(source==buttonCancel)
    		listModel.removeAllElements();
    	Object obj[]=listModel.toArray();
    	fullFileArray=new String[obj.length];
    	for(int i=0;i<obj.length;i++)
    		fullFileArray[i]=obj[i].toString();
    	finished=true;
    	frame.dispose();
    }
    public class OnlyExt implements FilenameFilter
    {
	String ext1,ext2,ext3;
	public OnlyExt(String ext1,String ext2,String ext3)
	{
		// The dot is prepended so a name must end in the full extension. For example, x.bout
		// matches, but xbout does not.
		this.ext1="." + ext1;
		this.ext2="." + ext2;
		this.ext3="." + ext3;
	}
	public boolean accept(File dir, String name)
	{
		String fullPath=dir.toString()+File.separator+name;
		// Directories are always accepted so the tree can be navigated through them regardless of
		// extension.
		if(new File(fullPath).isDirectory())
			return true;
		if(name.endsWith(ext1)) 
	  		return true;
		if(name.endsWith(ext2)) 
	  		return true;
		if(name.endsWith(ext3)) 
	  		return true;
		return false;
	}
    }
    public static void main(String [] args)
    {
		// Returns once the frame is shown; the result is left in the instance's fields.
		new TreeDir(args);
    }
}

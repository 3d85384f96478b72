/*
 * Swing file-chooser filter that shows directories and any file whose text after the last period
 * matches, ignoring case, one of the extensions registered through addExtension. With no
 * extensions added, only directories pass.
 */
package slime.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class FileFilterExtension extends FileFilter {

    private List extensionList;
    private String description;
    
    public FileFilterExtension( String description ) {
	
	this.description = description;   
	extensionList = new ArrayList();
    }
    
    
    
    public static String getExtension( File f ) {
	
        String name    = f.getName();
        int lastPeriod = name.lastIndexOf( '.' );
        if( lastPeriod == -1 ) return null;
        // For "report.tar.gz" this yields "gz"; a name ending in a period yields an empty string.
        return name.substring( lastPeriod + 1, name.length() );
    }
    
    
    
    public void addExtension( String extension ) { extensionList.add( extension ); }
    
    
    
    public boolean accept( File f ) {
	
        // directories are always shown so the user can navigate into them
        if( f.isDirectory() ) return true;
        String ext = getExtension( f );
        
        for( int i = 0; i < extensionList.size(); i++ ) {
	
            String pass = (String)extensionList.get( i );
            // A null extension never equals a stored string, so files without a period are
            // rejected.
            if( pass.equalsIgnoreCase( ext )) return true;
        }
        return false;
    }
    
    
    
    public String getDescription () { return description; }
}

/*
 * Stores numbered XML records in one file per document, NAME.xml, under a directory chosen by
 * open. open must run before any record call, since every path is resolved against that directory.
 * Each document is a root element with an "id" child holding the next id to hand out and a
 * "records" child whose entries carry an "__id__" attribute. Reads go through an in-memory cache
 * of parsed documents, while add, update and delete re-read the file, change it, write it back and
 * put the changed tree in the cache. The public record methods are static synchronized, so they
 * take turns on the class lock.
 */
package arc.mf.applet.dti.db;

import arc.xml.xpath.XPath;
import archive.BufferedFileWriter;
import archive.XmlAttribute;
import archive.XmlDocumentWriter;
import archive.XmlElement;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class XmlDB {

    /**
     * Set by open; readDocument and writeDocument build every file path from it.
     */
    private static File databaseDir = null;
    /**
     * Maps a document name to its parsed root element; entries are filled on first read and
     * replaced after each write, and are only touched while the class lock is held.
     */
    private static Map documentCache = new HashMap();

    public static void open( File dir ) {
        // An existing directory is opened as is; a missing one is created, including its parents.
        if ( dir.exists() ) {
            openDatabase( dir );
        } else {
            createDatabase( dir );
        }
    }

    private static void createDatabase( File dir ) {
        try {
            if ( !( dir.exists() ) ) {
                System.out.println( "DTI: Creating local database at: " + dir );
                // When mkdirs returns false an exception ends the call, so databaseDir keeps its
                // earlier value.
                if ( !( dir.mkdirs() ) ) {
                    throw new Exception( "Cannot create database directory: "
                        + dir.getAbsolutePath() );
                }
            }
            databaseDir = dir;
        } catch ( Throwable e ) {
            // rethrow passes the caught throwable on unchanged, without wrapping it.
            throw rethrow( e );
        }
    }

    private static void openDatabase( File dir ) {
        try {
            System.out.println( "DTI: Opening local database at: " + dir );
            if ( !( dir.exists() ) ) {
                throw new Exception( "Cannot open database: "
                    + dir.getAbsolutePath() );
            }
            databaseDir = dir;
        } catch ( Throwable e ) {
            throw rethrow( e );
        }
    }

    private static XmlElement loadDocument( String document )
        throws IOException {
        // A cached tree is returned without looking at the file again, so once a document is
        // cached, changes made to its file by other means are not seen.
        XmlElement doc = ( XmlElement ) ( documentCache.get( document ) );
        if ( doc == null ) {
            doc = readDocument( document );
            documentCache.put( document, doc );
        }
        return doc;
    }

    /**
     * Returns the __id__ of every record, or only of those the XPath expr selects under the
     * records element, and null when the document has no records element; for example, after two
     * adds the result holds 1 and 2.
     */
    public static synchronized Collection listIds( String document,
        String expr ) throws ExSyntaxError, XPath.ExInvalid, IOException {
        XmlElement doc = loadDocument( document );
        if ( doc == null ) {
            return null;
        }
        Collection ids = null;
        XmlElement records = doc.findElement( "records" );
        Collection found = null;
        if ( records == null ) {
            found = null;
        } else if ( expr == null ) {
            found = records.getChildren();
        } else {
            found = records.selectList( expr );
        }
        if ( found != null ) {
            ids = new Vector( found.size() );
            Iterator i = found.iterator();
            XmlElement child = null;
            while ( i.hasNext() ) {
                child = ( XmlElement ) ( i.next() );
                // selectLong reads the id attribute as a number; ids come back in the order the
                // records appear in the file.
                ids.add( child.selectLong( "@__id__" ) );
            }
        }
        return ids;
    }

    public static synchronized XmlElement getRecord( String document, long id )
        throws XmlDB.ExNotFound, IOException {
        XmlElement doc = loadDocument( document );
        // A document never written has only its empty root, so this lookup yields null and the
        // method returns null rather than throwing.
        XmlElement records = doc.findElement( "records" );
        if ( records == null ) {
            return null;
        }
        System.out.println( "Retreiving: " + document + " id=" + id );
        Collection found = records.getChildren();
        if ( found == null ) {
            return null;
        }
        Iterator i = found.iterator();
        XmlElement child = null;
        while ( i.hasNext() ) {
            child = ( XmlElement ) ( i.next() );
            if ( child.selectLong( "@__id__" ) == id ) {
                // The copy has its id attribute stripped, so the caller gets only the record's own
                // content and can change the result without touching the cached tree.
                child = child.copy();
                child.removeAttribute( child.getAttribute( "__id__" ) );
                return child;
            }
        }
        // Reached only when the records element exists but no child carries the id.
        throw new XmlDB.ExNotFound( document, id );
    }

    /**
     * Assigns the next id to rec, tags rec with it as __id__, appends rec itself under records,
     * saves the file and returns the id.
     */
    public static synchronized long addRecord( String document, XmlElement rec )
        throws IOException {
        XmlElement doc = readDocument( document );
        long id = 0;
        XmlElement idElement = doc.findElement( "id" );
        XmlElement records = null;
        // No id element means the document is new: numbering starts at 1 and both the id and
        // records elements are created.
        if ( idElement == null ) {
            id = 1;
            idElement = new XmlElement( "id" );
            records = new XmlElement( "records" );
            doc.addChild( idElement );
            doc.addChild( records );
        } else {
            id = idElement.getLong();
            records = doc.findElement( "records" );
        }
        // The stored value is one past the id handed out: the first add returns 1 and leaves 2,
        // the next returns 2 and leaves 3.
        idElement.setValue( new Long( id + 1 ) );
        rec.addAttribute( new XmlAttribute( "__id__", String.valueOf( id ) ) );
        records.addChild( rec );
        // The file is written before the cache is updated, so a failed write leaves the cache
        // holding the earlier tree, which readDocument never touched.
        writeDocument( document, doc );
        documentCache.put( document, doc );
        return id;
    }

    /**
     * Replaces the content of the record with the given id by the children of rec while keeping
     * its id; throws ExNotFound when no record has that id.
     */
    public static synchronized void updateRecord( String document, long id,
        XmlElement rec ) throws XmlDB.ExNotFound, IOException {
        XmlElement doc = readDocument( document );
        XmlElement records = doc.findElement( "records" );
        if ( records == null ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        Collection found = records.getChildren();
        if ( found == null ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        Iterator i = found.iterator();
        boolean seen = false;
        long thisId;
        XmlElement child = null;
        while ( i.hasNext() ) {
            child = ( XmlElement ) ( i.next() );
            thisId = child.selectLong( "@__id__" );
            if ( thisId != id ) {
                continue;
            }
            // The id attribute is added back right after clear, with the same value, so the record
            // keeps its number before rec's children are appended.
            child.clear();
            child.addAttribute( new XmlAttribute( "__id__", String
                    .valueOf( thisId ) ) );
            child.appendChildrenFrom( rec );
            seen = true;
            break;
        }
        if ( !( seen ) ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        writeDocument( document, doc );
        documentCache.put( document, doc );
    }

    /**
     * Removes only the first record whose __id__ matches, then saves the file; throws ExNotFound
     * when none matches.
     */
    public static synchronized void deleteRecord( String document, long id )
        throws XmlDB.ExNotFound, IOException {
        XmlElement doc = readDocument( document );
        XmlElement records = doc.findElement( "records" );
        if ( records == null ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        Collection found = records.getChildren();
        if ( found == null ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        Iterator i = found.iterator();
        boolean seen = false;
        XmlElement child = null;
        while ( i.hasNext() ) {
            child = ( XmlElement ) ( i.next() );
            if ( child.selectLong( "@__id__" ) == id ) {
                records.removeChildInstance( child );
                seen = true;
                break;
            }
        }
        if ( !( seen ) ) {
            throw new XmlDB.ExNotFound( document, id );
        }
        writeDocument( document, doc );
        documentCache.put( document, doc );
    }

    private static XmlElement readDocument( String document )
        throws IOException {
        File docFile = new File( databaseDir, document + ".xml" );
        if ( !( docFile.exists() ) ) {
            // A missing file yields a fresh root named after the document with no children, so
            // reads find no records and the first add builds the structure.
            return new XmlElement( document );
        }        
        // The reader is closed in finally, whether parsing succeeds or fails.
        FileReader r = new FileReader( docFile );            
        try {
            return new XmlDoc().parse( r );       
        } finally {            
            r.close();
        } 
    }

    private static void writeDocument( String document, XmlElement doc )
        throws IOException {
        File docFile = new File( databaseDir, document + ".xml" );
        // The whole tree overwrites the file each time; the writer is closed even when writing
        // fails.
        BufferedFileWriter out = new BufferedFileWriter( docFile );
        try {
            new XmlDocumentWriter( out ).write( doc );           
        } finally {            
            out.close();
        }
    }

    /**
     * Throws any throwable, checked or not, without wrapping: the cast to T is erased, and the
     * declared RuntimeException return lets callers write throw rethrow(e) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The document holds no record with the id.
     */
    public static class ExNotFound extends Exception {
        /**
         * The message names the id and the document, e.g. "No record 7 in jobs".
         */
        public ExNotFound( String document, long id ) {
            super( "No record " + id + " in " + document );
        }
    }
}

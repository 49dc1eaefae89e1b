/*
 * Moves attachment files on disk out of a directory derived from one object id into a directory
 * derived from another, with the id pairs coming from SQL queries. main builds the mover from two
 * properties files: the first supplies database connection settings and the second supplies the
 * attachment root. It then runs three queries in a fixed order. Each query method passes its SQL
 * to handleAttachments, which streams the result rows and calls moveAttachment for each one.
 * buildPath maps an id to its directory under the root.
 */
package co.pelvizo.stevens.attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.json.simple.parser.ParseException;

public class AttachmentMover {
	/**
	 * Key looked up in the second properties file to get the base directory that every attachment
	 * path starts from.
	 */
	public static final String ATTACHMENT_ROOT = "attachmentRoot";
	
	private Properties propertiesFile;
	private Properties securityFile;

    public AttachmentMover(String securityFileName, String propertiesFileName) throws IOException, ParseException {
    	this.securityFile = readPropertiesFile(securityFileName);
    	this.propertiesFile = readPropertiesFile(propertiesFileName);
    }

    public static void main(String[] args) throws Exception {
    	AttachmentMover mover = new AttachmentMover(args[0], args[1]);
    	mover.movePreq();
    	mover.moveReqs();
    	mover.movePOs();
    }
	
    
    public void movePreq() throws Exception {
    	String sql = "select c.obj_id, b.obj_id, d.att_id from krns_nte_t a, krns_doc_hdr_t b, ap_pmt_rqst_t c, "
    			+ "krns_att_t d where a.rmt_obj_id = b.obj_id and b.doc_hdr_id = c.fdoc_nbr and d.nte_id = a.nte_id";
    	this.handleAttachments(sql);
    }

    public void moveReqs() throws Exception {
    	String sql = "select c.obj_id, b.obj_id, d.att_id from krns_nte_t a, krns_doc_hdr_t b, pur_reqs_t c, "
    			+ "krns_att_t d where a.rmt_obj_id = b.obj_id and b.doc_hdr_id = c.fdoc_nbr and d.nte_id = a.nte_id";
    	this.handleAttachments(sql);
     }
    
    /**
     * The subquery keeps the numerically smallest document number per po_id, so files from that
     * header are moved to each pur_po_t row sharing the po_id.
     */
    public void movePOs() throws Exception {
      	String sql = "select c.obj_id, b.obj_id, d.att_id from krns_nte_t a, krns_doc_hdr_t b, pur_po_t c, "
      			+ "krns_att_t d, (select min(cast(fdoc_nbr as signed)) as fdoc_nbr, po_id from pur_po_t group by po_id) e where a.rmt_obj_id = b.obj_id "
      			+ "and b.doc_hdr_id = e.fdoc_nbr and e.po_id = c.po_id and a.nte_id = d.nte_id";
      	this.handleAttachments(sql);
     }

    /**
     * Each SQL string must return, in order, the source object id, the destination object id and
     * the attachment file name.
     */
    private void handleAttachments(String sql) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
        	conn = this.connectToDatabase();
        	int count = 0;

        	stmt = conn.prepareStatement(sql);
            // MySQL driver streams rows one at a time with this fetch size
            stmt.setFetchSize(Integer.MIN_VALUE);        	
            rs = stmt.executeQuery();
        	
            while (rs.next()) {
            	String obj1 = rs.getString(1);
            	String obj2 = rs.getString(2);
            	String att = rs.getString(3);

            	this.moveAttachment(obj1, obj2, att);
            	count++;
            	
            	if ((count % 100) == 0) {
            		System.out.format("Copied %d attachments\n", count);
            	}
            }     
    		System.out.format("Copied %d attachments\n", count);
        } finally {
            // Each close is wrapped on its own, so a failure or a null handle from an earlier
            // error does not stop the remaining resources from closing.
            try { rs.close(); } catch (Exception e) {}
            try { stmt.close(); } catch (Exception e) {}
            try { conn.close(); } catch (Exception e) {}
        }
    }

    /**
     * The first six characters each become one directory level, for example "abcdef99" gives
     * root/a/b/c/d/e/f/abcdef99. Ids shorter than six characters throw
     * StringIndexOutOfBoundsException, and if the root property is missing, the text "null" is
     * used as the root.
     */
    private String buildPath(String obj) {
    	char[] dirs = obj.substring(0, 6).toCharArray();
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.propertiesFile.getProperty(AttachmentMover.ATTACHMENT_ROOT));
    	for (char dir:  dirs) {
    		sb.append("/");
    		sb.append(dir);
    	}
    	sb.append("/");
    	sb.append(obj);
    	return sb.toString();
    }
    
    private void moveAttachment(String obj1, String obj2, String att) throws IOException {
    	String path1 = this.buildPath(obj1);
    	Path fp1 = Paths.get(path1 + "/" + att);
    	
    	// Rows whose source file is absent or is not a regular file are skipped without any
    	// message, but they are still counted by the caller.
    	if (fp1.toFile().isFile()) {
	    	String path2 = this.buildPath(obj2);

	    	File fpath2 = new File(path2);
	    	// Creates any missing destination directory levels so the move below has a parent
	    	// directory to write into.
	    	fpath2.mkdirs();

	    	Path fp2 = Paths.get(path2 + "/" + att);
	    	// REPLACE_EXISTING overwrites a file with the same attachment name that is already in
	    	// the destination directory.
	    	Files.move(fp1, fp2, StandardCopyOption.REPLACE_EXISTING);
    	}
    }

    private Connection connectToDatabase() throws ClassNotFoundException, SQLException {
        // These three keys are read from the first properties file given to the constructor.
        String mysqlUrl = this.securityFile.getProperty("kfs.datasource.url");
        String username = this.securityFile.getProperty("kfs.datasource.username");
        String password = this.securityFile.getProperty("kfs.datasource.password");
        Class.forName("com.mysql.jdbc.Driver");
        return DriverManager.getConnection(mysqlUrl, username, password);
    }
    
	private Properties readPropertiesFile(String propertiesFileName) throws IOException {
		final Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propertiesFileName)) {
			props.load(in);
		}
		return props;
	}	
}

/*
 * Holds an image reference parsed from XML by the Simple framework, together with its requested
 * size, a type code, a last-modified stamp and an optional in-memory Bitmap. The Bitmap field is
 * transient, so writeObject and readObject carry it as PNG bytes after the default field data.
 * Both methods must use the same fixed order. getImageURLWithHeightAndWidth builds the fetch URL
 * from the stored URL, size and stamp. getLastModifed fills in the current time when no stamp is
 * set, and that stamp then shows up in later URLs.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Type code assigned by the no-argument constructor; subclasses pass their own code through
     * Image(int).
     */
    public static final int BASE_IMAGE_TYPE = 99;
    
    /**
     * Optional attribute that stays the empty string when absent. writeUTF in writeObject throws
     * NullPointerException for null, so setXsiType must not store null before serialization.
     */
    @Attribute(name="type",required=false)
    protected String xsiType="";
    
    /**
     * Transient, so default serialization skips it; writeObject and readObject move it as PNG
     * bytes, and clearCacheBitmap drops it.
     */
    protected transient Bitmap image;
    private int imageHeight = 0;
    private int imageWidth = 0;
    protected int type = -1;
    protected String imageURL = "";
    protected String lastModifed = "";
    private boolean downloading;

    public Image() {
        this(BASE_IMAGE_TYPE);
    }
    public Image(int type){
        super();
        this.type = type;
    }
    /**
     * Reads the extra values in exactly the order writeObject writes them, so a change on one side
     * must be mirrored on the other or the stream falls out of step. A flag of 0 leaves image
     * null.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        
        this.xsiType = s.readUTF();
        this.imageHeight = s.readInt();
        this.imageWidth = s.readInt();
        this.type = s.readInt();
        this.downloading = s.readBoolean();
        this.lastModifed = s.readUTF();
        
        
        int bmplength=s.readInt();// greater than 0 when bitmap bytes follow
        if(bmplength >0){
            byte[] image_data = (byte[]) s.readObject();
            // A null or empty byte array is skipped, so image stays null instead of being decoded
            // from nothing.
            if(image_data!=null && image_data.length >0 ){
                image =BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
            }
        }

    }
    /**
     * After the default field data, appends xsiType, height, width, type, downloading and
     * lastModifed. It then writes a flag: 1 followed by the bitmap's PNG bytes, or 0 when there is
     * no bitmap. writeUTF needs non-null strings, so xsiType and lastModifed must be set.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeUTF(this.xsiType);
        s.writeInt(this.imageHeight);
        s.writeInt(this.imageWidth);
        s.writeInt(this.type);
        s.writeBoolean(this.downloading);
        s.writeUTF(lastModifed);
        if(image!=null){
            s.writeInt(1);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if(image.compress(Bitmap.CompressFormat.PNG, 100, stream)){
                s.writeObject(stream.toByteArray());
            }            
        }else{
            s.writeInt(0);
        }
         
    }

    /**
     * Drops only the decoded Bitmap; the URL, size and stamp are kept.
     */
    public void clearCacheBitmap() {
        this.image = null;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    @Element(name="imageUrl", required=false, data=false)
    public String getImageURL() {
        return imageURL;
    }
    /**
     * Adds size and timestamp query parameters to the URL, each only when set. For example, height
     * 300, width 200 and timestamp T give url + "&height=300&width=200&timestamp=T". A leading "&"
     * is always used, so the URL is expected to contain a query already.
     */
    public String getImageURLWithHeightAndWidth(){
        StringBuffer buf = new StringBuffer(this.imageURL);
        if(imageHeight>0){
            int size = (int)((float)imageHeight);
            buf.append("&height="+size);
        }
        if(imageWidth>0){
            int size = (int)((float)imageWidth);
            buf.append("&width="+size);
        }
        // Reads the field directly rather than through getLastModifed, so an unset stamp adds no
        // timestamp parameter and no default time is generated here.
        if(lastModifed!=null && lastModifed.length()>0){
            buf.append("&timestamp="+lastModifed);
        }
        return buf.toString();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    @Element(name="lastModified", required=false)
    public String getLastModifed() {
        // Side effect: a null, empty or one-character value is replaced by the current time in
        // yyyy-MM-dd'T'HH:mm:ss form and stored in the field. Every later call, serialization and
        // URL then uses that same stamp.
        if(lastModifed == null || lastModifed.length()<2){
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            lastModifed = dt.format(new Date());
        }
        
        return lastModifed;
    }

    /**
     * Parses the stamp with the same pattern getLastModifed writes. On an empty value, or on a
     * ParseException (which is logged), it returns the current time, so callers never get null.
     * The field itself is not changed.
     */
    public Date getLastmodifiedDate() {
        if(lastModifed!=null && lastModifed.length()>0){
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date lastDate =dt.parse(lastModifed);
                return lastDate;
            } catch (ParseException e) {
                Log.e("Image", "Exception in Parsing Last modified date:"+lastModifed,e);
            }
        }
        return new Date();
    }

    public int getType() {
        return type;
    }

    public String getXsiType() {
        return xsiType;
    }
    public Bitmap getImageBitMap() {
        return image;
    }
    public void setImageBitMap(Bitmap image){    
        this.image =image;
    }
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Element(name="imageUrl", required=false, data=false)
    public void setImageURL(String imageURL) {
        // Trims surrounding whitespace; null is stored as null.
        this.imageURL = imageURL!=null?imageURL.trim():null;
        if(this instanceof PreDownloadable){
        }
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Element(name="lastModified", required=false)
    public void setLastModifed(String lastModifed) {
        this.lastModifed = lastModifed;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setXsiType(String xsiType) {
        this.xsiType = xsiType;
    }
}

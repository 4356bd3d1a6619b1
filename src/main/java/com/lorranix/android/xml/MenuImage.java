/*
 * Image with type code 14, requested at a square small size, that builds a glow version of its
 * bitmap whenever one is set. setImageBitMap draws a blurred outer halo in a light blue behind the
 * bitmap, on a canvas larger by margin in each dimension. Both bitmaps are transient. Java
 * serialization carries them as PNG bytes in this class's own stream section, which follows the
 * section written by Image's writeObject.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MenuImage extends Image {

    private static final long serialVersionUID = 1L;
    public static final int MENU_IMAGE_TYPE = 14;
    
    /**
     * halfMargin is computed from margin once, when the instance's fields are initialized, so
     * changing margin later does not update it.
     */
    int margin = 24;
    int halfMargin = margin/2;
    int glowRadius = 16;
    int glowColor = Color.rgb(0, 192, 255); //blue
    
    public MenuImage() {
        super(MENU_IMAGE_TYPE);
        setImageHeight(ProjectUtil.getSmallImageSize());
        setImageWidth(ProjectUtil.getSmallImageSize());

    }
    
    /**
     * Set only by setImageBitMap or restored by readObject; it is not recomputed from image after
     * deserialization.
     */
    transient Bitmap glowImage= null;
    /**
     * Mirrors writeObject field for field, with a separate 0 or 1 flag before each bitmap. Unlike
     * Image's layout, it carries no downloading value. Height and width go through the setters,
     * which only assign.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    	s.defaultReadObject();
    	this.xsiType = s.readUTF();
    	this.setImageHeight(s.readInt());
    	this.setImageWidth(s.readInt());
    	this.type = s.readInt();
    	this.lastModifed = s.readUTF();
    	int bmplength=s.readInt();// greater than 0 when bitmap bytes follow
    	if(bmplength >0){
    		byte[] image_data = (byte[]) s.readObject();
    		if(image_data!=null && image_data.length >0 ){
    			image =BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
    		}
    	}
    	int glosslength=s.readInt();// greater than 0 when glow bitmap bytes follow
    	if(glosslength >0){
    		byte[] image_data = (byte[]) s.readObject();
    		if(image_data!=null && image_data.length >0 ){
    			glowImage =BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
    		} 		
    	} 
    }
    /**
     * Writes xsiType, height, width, type and lastModifed. It then writes image and glowImage,
     * each as a flag followed by PNG bytes when the bitmap is present. readObject depends on this
     * exact order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
    	s.defaultWriteObject();
    	
    	s.writeUTF(this.xsiType);
    	s.writeInt(this.getImageHeight());
    	s.writeInt(this.getImageWidth());
    	s.writeInt(this.type);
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
    	if(glowImage!=null){
    		s.writeInt(1);
    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
    		if(glowImage.compress(Bitmap.CompressFormat.PNG, 100, stream)){
    			s.writeObject(stream.toByteArray());
    		} 		
    	}else{
    		s.writeInt(0);
    	}
    	
    }
    @Override
    public void setImageBitMap(Bitmap image){    
        this.image =image;
        
        // A null bitmap returns before the glow step, so glowImage keeps whatever it held before.
        if(this.image==null){
        	return;
        }
        
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
         
        Bitmap alphaBitmap = image.extractAlpha();
        // With margin 24, a 48x48 bitmap yields a 72x72 glow canvas. The bitmap is drawn at offset
        // 12,12, leaving room for the halo on every side.
        glowImage = Bitmap.createBitmap(imageWidth + margin, imageHeight + margin, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(glowImage);
        Paint alphaPaint = new Paint();
        alphaPaint.setColor(glowColor);
        // OUTER blur paints only outside the alpha shape, so the glow color does not tint the
        // bitmap, which is drawn on top afterward with no paint.
        alphaPaint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));
        tempCanvas.drawBitmap(alphaBitmap, halfMargin, halfMargin, alphaPaint);
        tempCanvas.drawBitmap(image, halfMargin, halfMargin, null);  
    }
}

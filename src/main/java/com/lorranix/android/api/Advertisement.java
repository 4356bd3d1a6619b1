/*
 * Holds one advertisement parsed from a server XML document, plus a static slot for the current
 * advertisement. parse fills the fields from the first advertisement element and downloads its
 * image on the calling thread. trackImpression and trackClick report views and clicks on
 * background threads, using the session id and this ad's id.
 */
package com.lorranix.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Advertisement extends DataProvider {

    /**
     * Used as a one-slot holder. setCurrent clears it before pushing, so it never holds more than
     * one entry.
     */
    private static Stack<Advertisement> advertisementStack = new Stack<Advertisement>();
    private String advertisementId;

    private String name;
    private String phoneNumber;
    private String text;
    private String imageUrl;
    private String contentHtml;
    private String contentUrl;
    private Bitmap image;
    private String link;
    private int timer;

    public Advertisement(Context context) {
        super(context);
    }

    public static Advertisement getCurrent() {
        Advertisement ad = null;
        if (!advertisementStack.empty()) {
            ad = advertisementStack.peek();
        }
        return ad;
    }

    /**
     * Returns the pushed ad, which is the argument itself.
     */
    public static Advertisement setCurrent(Advertisement ad) {
        Advertisement retAd = null;
        if (advertisementStack != null) {
            advertisementStack.removeAllElements();
            retAd = advertisementStack.push(ad);
        }
        return retAd;
    }

    public static void clearStack() {
        if (advertisementStack != null) {
            advertisementStack.removeAllElements();
        }
    }

    public Bitmap getImage(Context context) {
        Bitmap image = null;
        if (this.image != null) {
            image = this.image;
        }
        return image;
    }

    public void trackImpression(boolean flag) {
        Thread trackImpression = new Thread() {
            @Override
            public void run() {
                // Runs on a new thread so the caller does not wait. The fetched document is not
                // examined.
                fetchDocumentFor("TrackAdvertisementView.action;jsessionid=", jsessionId, "?id=", advertisementId);
            }
        };
        trackImpression.start();
    }

    /**
     * Reads only the first advertisement element and returns false when there is none.
     */
    protected boolean parse(Document document) {
        boolean loaded = false;
        NodeList adList = document.getElementsByTagName("advertisement");

        int total = adList.getLength();
        if (total == 0) {
            return false;
        }

        // These fields are reset so that a field missing from this document reads as null. The
        // other fields keep values from any earlier parse.
        contentHtml = null;
        link = null;
        contentUrl = null;

        NodeList nodeList = adList.item(0).getChildNodes();
        Node node;

        for (int i = 0; i < nodeList.getLength(); i++) {
            node = nodeList.item(i);
            String nodeName = node.getNodeName();
            if ("id".equals(nodeName)) {
                advertisementId = getNodeText(node);
            } else if ("name".equals(nodeName)) {
                name = getNodeText(node);
            } else if ("phoneNumber".equals(nodeName)) {
                this.phoneNumber = getNodeText(node);
            } else if ("text".equals(nodeName)) {
                text = getNodeText(node);
            } else if ("contentUrl".equals(nodeName)) {
                contentUrl = getNodeText(node);
            } else if ("contentHtml".equals(nodeName)) {
                contentHtml = getNodeText(node);
            } else if ("link".equals(nodeName)) {
                link = getNodeText(node);
            } else if ("timer".equals(nodeName)) {
                // A non-numeric timer throws NumberFormatException out of parse.
                timer = Integer.parseInt(getNodeText(node));
            } else if ("image".equals(nodeName)) {
                NodeList imageNodes = node.getChildNodes();
                // The URL is the text of the image node's first child. The bitmap is fetched
                // synchronously inside parse.
                imageUrl = getNodeText(imageNodes.item(0));
                image = downloadBitmap(imageUrl);

            }
        }

        // True whenever the element has any child node, whitespace text nodes included, even if no
        // known field matched.
        if (nodeList.getLength() > 0) {
            loaded = true;
        }

        return loaded;
    }

    public void trackClick(boolean flag) {

        Thread trackClick = new Thread() {
            @Override
            public void run() {
                fetchDocumentFor("TrackAdvertisementClick.action;jsessionid=", jsessionId, "?id=", advertisementId);
            }
        };
        trackClick.start();
    }

    public String getLink() {
        return link;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public boolean hasImage() {
        return image != null;
    }

    public int getTimer() {
        return timer;
    }

    public boolean hasContent() {
        // True when either HTML or URL content was parsed.
        return contentHtml != null || contentUrl != null;
    }

}

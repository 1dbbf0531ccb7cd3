package com.norvibex.lanvodex.ImageControl;

import java.util.Objects;

/**
 * Image identity is the imageId alone. filePath and isLocal are carried along but never affect
 * equals or hashCode.
 */
public class LanvodexImage {

    protected String imageId;
    protected String filePath;
    protected boolean isLocal;

    /**
     * The null resolves to the (String, String) constructor, so filePath is null and isLocal is
     * false.
     */
    public LanvodexImage(String imageId) {
        this(imageId, null);
    }

    public LanvodexImage(String imageId, boolean isLocal) {
        this(imageId, null, isLocal);
    }

    public LanvodexImage(String imageId, String filePath) {
        this(imageId, filePath, false);
    }

    public LanvodexImage(String imageId, String filePath, boolean isLocal) {
        this.imageId = imageId;
        this.filePath = filePath;
        this.isLocal = isLocal;
    }

    public String getImageId(){
        return imageId ;
    }

    public String getFilePath(){
        return filePath ;
    }

    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public String toString() {
        return super.toString() + "{" +
                "imageId=" + imageId +
                ", filePath=" + filePath +
                "}";
    }

    /**
     * Version of equals that only considers the imageId to determine if two images
     * are equivalent.
     *
     * @param object the object to compare with
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The getClass comparison means a subclass instance never equals a plain LanvodexImage, even
        // when the ids match.
        if (object == null || getClass() != object.getClass()) return false;

        // Two different instances with a null imageId are never equal, although their hash codes
        // match.
        LanvodexImage image = (LanvodexImage) object;
        //If the imageId is the same then the hashcode will be the same.
        return imageId != null && imageId.equals(image.imageId);
    }

    /**
     * Version of hashCode that only considers the imageId to create a
     * hash for this image.
     *
     * NOTE: That this is consistent with the equals method. If we make changes to equals
     * we must update hash code accordingly.
     */
    @Override
    public int hashCode() {
        return Objects.hash(imageId);
    }
}

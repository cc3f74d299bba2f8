/*
 * Mirrors a picture-in-picture frame's config.json, which PipEditor reads with Gson into this
 * class and its nested beans. Gson fills fields by name, so each field name must match its JSON
 * key, and renaming one silently drops that value. The top-level fields give the canvas size, the
 * background, an optional top mask and the SVG layout file. The nested classes hold the
 * background, watermark, mask and grid entries.
 */
package com.ralderex.app.market.adapter.bean;

import java.util.List;

public class PIPConfigBean {

    private String identity;
    /**
     * Width and height of the frame in config units. PipEditor scales the photo to cover this size
     * and keeps this aspect ratio in the saved image. Gson sets the floats directly, so fractional
     * JSON values survive even though the setters take int.
     */
    private float width;
    private float height;
    private String type;
    /**
     * PipEditor dereferences this without a null check when it builds the back layer, so a config
     * needs this object.
     */
    private BackgroundBean background;
    private WaterMark watermark;
    /**
     * Optional; when it is absent or its pngcover is empty, nothing is drawn over the photo.
     */
    private MaskBean mask;
    private String cover;
    private List<GridBean> grid;
    /**
     * Path of the layout SVG relative to the extracted config folder. The first path parsed from
     * it clips the photo, and a path that resolves outside that folder is rejected.
     */
    private String layoutsvg;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BackgroundBean getBackground() {
        return background;
    }

    public void setBackground(BackgroundBean background) {
        this.background = background;
    }

    public WaterMark getWatermark() {
        return watermark;
    }

    public void setWatermark(WaterMark watermark) {
        this.watermark = watermark;
    }

    public MaskBean getMask() {
        return mask;
    }

    public void setMask(MaskBean mask) {
        this.mask = mask;
    }

    public List<GridBean> getGrid() {
        return grid;
    }

    public void setGrid(List<GridBean> grid) {
        this.grid = grid;
    }

    public String getLayoutsvg() {
        return layoutsvg;
    }

    public void setLayoutsvg(String layoutsvg) {
        this.layoutsvg = layoutsvg;
    }


    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public static class BackgroundBean {

        /**
         * Read with Color.parseColor, so the value must be in a form that method accepts, such as
         * #RRGGBB, or building the back layer throws. Used only when image is empty.
         */
        private String color;
        /**
         * File name inside the config folder; when it is not empty, it wins over color.
         */
        private String image;
        private int blurRadius;
        private String imagemode;
        private String blurGridId;
        private String blurColor;
        private String frame;

        public String getBlurColor() {
            return blurColor;
        }

        public void setBlurColor(String blurColor) {
            this.blurColor = blurColor;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public int getBlurRadius() {
            return blurRadius;
        }

        public void setBlurRadius(int blurRadius) {
            this.blurRadius = blurRadius;
        }

        public String getImagemode() {
            return imagemode;
        }

        public void setImagemode(String imagemode) {
            this.imagemode = imagemode;
        }

        public String getBlurGridId() {
            return blurGridId;
        }

        public void setBlurGridId(String blurGridId) {
            this.blurGridId = blurGridId;
        }

        public String getFrame() {
            return frame;
        }

        public void setFrame(String frame) {
            this.frame = frame;
        }
    }

    public static class WaterMark {

        private String image;
        private String center;
        private String constrainSize;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getCenter() {
            return center;
        }

        public void setCenter(String center) {
            this.center = center;
        }

        public String getConstrainSize() {
            return constrainSize;
        }

        public void setConstrainSize(String constrainSize) {
            this.constrainSize = constrainSize;
        }
    }

    public static class MaskBean {

        private String frame;
        /**
         * File name of the PNG drawn over the photo after the background, without the layout clip.
         */
        private String pngcover;

        public String getFrame() {
            return frame;
        }

        public void setFrame(String frame) {
            this.frame = frame;
        }

        public String getPngcover() {
            return pngcover;
        }

        public void setPngcover(String pngcover) {
            this.pngcover = pngcover;
        }
    }

    public static class GridBean {

        private String gridId;

        public String getGridId() {
            return gridId;
        }

        public void setGridId(String gridId) {
            this.gridId = gridId;
        }
    }
}

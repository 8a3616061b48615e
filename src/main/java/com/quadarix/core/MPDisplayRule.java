package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;

/**
 * Display settings (icon, label, polygon, wall, extrusion, 2D/3D model and badge) of a location on the map.
 * <p>
 * Every value is resolved from the values set on this display rule first, then from its default rule
 * and finally from the parent display rule, if a parent is referenced.
 */
public class MPDisplayRule implements IDisplayRule {

    static final String LOG_TAG = "MPDisplayRule";
    /**
     * Shared by every display rule, not one lock per instance. Icon loading and the hand-off of a
     * parked icon listener are therefore serialized across all rules. Java monitors are reentrant,
     * so iconReadyCallback can call getIconAsync, which takes this lock again, while it already
     * holds it.
     */
    private static final Object LOCK = new Object();

    /**
     * Values set on this object through setters and options. Every getter resolves in the same
     * order: overrideRule first, then defaultRule, then the parent, and otherwise null. Setters
     * never change this object in place. Each one builds a replacement from it and assigns it
     * through applyRule.
     */
    private MPImmutableDisplayRule overrideRule = new MPImmutableDisplayRule();
    private MPImmutableDisplayRule defaultRule = new MPImmutableDisplayRule();
    private String ruleId;
    private IconSource icon;
    /**
     * Must never itself be null, because hasParent dereferences it. An empty WeakReference stands
     * for "no parent". Because the reference is weak, the parent can be collected. After that,
     * this rule stops falling back to it, and every getter returns its own or its default values
     * only.
     */
    private WeakReference parentRef;
    /**
     * The four image keys use the empty string, not null, for "nothing ready yet". The resolve*Key
     * methods then fall back to the parent. The keys are written from loader callbacks once a load
     * succeeds.
     */
    private String iconCacheKey = "";
    private String labelImageKey = "";
    private String model2DKey = "";
    private String model3DKey = "";
    /**
     * Kept in a field so the exact same listener instance can be removed from a label graphic
     * later. A new lambda would not match on removal. It reloads the label background image
     * whenever the graphic reports that its image changed.
     */
    private MPReadyListener readyListener = ()-> loadLabelImage();
    private OnResultAndDataReadyListener pendingIconCallback;
    /**
     * Only gates validate(), which runs from applyOptions and isValid. Setters call the single
     * checks directly. Those checks still throw AssertionError or NullPointerException when this
     * is false.
     */
    private boolean validationEnabled = true;

    /**
     * Receives every icon load result for this rule. On success the new key replaces iconCacheKey.
     * On error the previous key is kept, so an icon that loaded once keeps showing after a failed
     * reload. Either way, a listener parked by getIconAsync is retried.
     */
    private final ImageCallback iconReadyCallback = (key, error) -> {
        synchronized (MPDisplayRule.LOCK) {
            if (error == null) {
                iconCacheKey = key;
            }
            if (pendingIconCallback != null) {
                // The retry runs inside the same lock and after iconCacheKey was stored.
                // getIconAsync therefore sees the key just written and can deliver to the parked
                // listener. The field is cleared before that call, so a listener parked again by it
                // is kept.
                OnResultAndDataReadyListener callback = pendingIconCallback;
                pendingIconCallback = null;
                getIconAsync(callback);
            }
        }
    };

    /**
     * Creates a display rule without a parent.
     *
     * @param ruleId (String, required) The ID of the Display Rule
     */
    public MPDisplayRule (String ruleId) {
        // An empty reference rather than null, so hasParent() can call get() safely.
        this(ruleId, new WeakReference<MPDisplayRule>(null), null);
    }

    /**
     * Creates a display rule with the specified parent.
     *
     * @param ruleId                (String, required) The ID of the Display Rule
     * @param parentWeakDisplayRule (WeakReference&lt;@link MPDisplayRule&gt;, nullable) Weak reference to the parent display rule. If present the values of the display rule will fallback to the parent's.
     */
    public MPDisplayRule (String ruleId, WeakReference<MPDisplayRule> parentWeakDisplayRule) {
        this(ruleId, parentWeakDisplayRule, null);
    }

    /**
     * Creates a display rule with the specified parent.
     *
     * @param ruleId                (String, required) The ID of the Display Rule
     * @param parentWeakDisplayRule (WeakReference&lt;@link MPDisplayRule&gt;, nullable) Weak reference to the parent display rule. If present the values of the display rule will fallback to the parent's.
     * @param options               display rule options with which to populate the display rule.
     */
    public MPDisplayRule (String ruleId, WeakReference<MPDisplayRule> parentWeakDisplayRule, MPDisplayRuleOptions options) {
        // Options are applied before the URL fallback below, so an icon given in the options is
        // kept. applyOptions also runs validate(), so in developer mode invalid options throw from
        // this constructor.
        this.ruleId = ruleId;
        parentRef = parentWeakDisplayRule != null ? parentWeakDisplayRule : new WeakReference<MPDisplayRule>(null);
        if (options != null) {
            applyOptions(options);
        }
        // The test reads the default rule's URL, but the source is built from getIconUrl(). That
        // resolved URL prefers an override URL that arrived with the options.
        if (icon == null && defaultRule.getIconUrl() != null) {
            icon = new IconSource(getIconUrl());
            loadIcon();
        }
        // The 2D model, label image and 3D model are requested for every new rule. Each loader
        // returns early when its input is absent.
        loadModel2DIcon();
        loadLabelImage();
        loadModel3D();
    }

    /**
     * Creates a display rule without a parent.
     *
     * @param ruleId  (String, required) The ID of the Display Rule
     * @param options display rule options with which to populate the display rule.
     */
    public MPDisplayRule (String ruleId, MPDisplayRuleOptions options) {
        this(ruleId, new WeakReference<MPDisplayRule>(null), options);
    }

    MPDisplayRule (MPImmutableDisplayRule defaultRule) {
        this(defaultRule, new WeakReference(null));
    }

    /**
     * The id comes from the default rule. No validation runs here, so a rule built this way is
     * only checked when isValid() is called. Only the default rule's URL is tested for the icon,
     * not the parent's.
     */
    MPDisplayRule (MPImmutableDisplayRule defaultRule, WeakReference parentRef) {
        this.defaultRule = defaultRule;
        this.parentRef = parentRef;
        this.ruleId = defaultRule.getId();

        if (this.defaultRule.getIconUrl() != null) {
            icon = new IconSource(this.defaultRule.getIconUrl());
            loadIcon();
        }

        loadModel2DIcon();
        loadLabelImage();
        loadModel3D();
    }

    MPDisplayRule(MPImmutableDisplayRule defaultRule, WeakReference parentRef, boolean withoutValidation) {
        this(defaultRule, parentRef);
        // Display rules created this way are never validated
        this.validationEnabled = false;
    }

    /**
     * The loads in the chained constructor have already started under the default rule's id. The
     * only use of the id in those loads is the label image log message.
     */
    MPDisplayRule(MPImmutableDisplayRule defaultRule, String ruleId, WeakReference parentRef) {
        this(defaultRule, parentRef);
        this.ruleId = ruleId;
    }

    MPDisplayRule(MPDisplayRule other, WeakReference parentRef){
        // The chained constructor starts every load for the default rule first. The fields copied
        // below then overwrite the keys, so the copy shows the other rule's images immediately.
        // Loads started by the chain can still complete later and replace those keys.
        this(other.defaultRule, other.ruleId, parentRef);
        // The override object is shared by reference. A later setter on either rule assigns a new
        // object to its own field, so the two do not see each other's changes.
        overrideRule = other.overrideRule;
        icon = other.icon;
        iconCacheKey = other.iconCacheKey;
        labelImageKey = other.labelImageKey;
        model2DKey = other.model2DKey;
        model3DKey = other.model3DKey;
        // Both rules now refer to the same parked listener. Each rule's iconReadyCallback can
        // deliver it, so it may be called by either rule or by both.
        pendingIconCallback = other.pendingIconCallback;
        this.validationEnabled = other.validationEnabled;
    }

    /**
     * Applies the given options on top of the values set on this display rule.
     *
     * @param options display rule options with which to populate the display rule.
     */
    public void applyOptions(MPDisplayRuleOptions options) {
        // Builds on the current overrides instead of starting from an empty rule, then merges the
        // options' rule in. This goes through applyRule, so the rule-changed event fires once for
        // the whole merge.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).merge(options.getRule()).build());

        // A null icon in the options leaves the current source and its loaded key untouched.
        if (options.icon != null) {
            icon = options.icon;
            loadIcon();
        }

        // Runs after the icon load was started, so an invalid rule still gets its icon requested.
        // A failure here throws only in developer mode.
        validate();
    }

    /**
     * Removes all values set on this display rule, so it falls back to its default and parent values.
     */
    public void reset() {
        // Assigned directly instead of through applyRule, so clearing the overrides raises no
        // rule-changed event.
        overrideRule = new MPImmutableDisplayRule();
        // With the overrides cleared, getIconUrl() resolves only the default and parent URLs. If
        // neither has one, the source has type NONE. loadIcon then does nothing and iconCacheKey
        // still holds the previous key.
        icon = new IconSource(getIconUrl());
        loadIcon();
        loadModel2DIcon();
        loadLabelImage();
        loadModel3D();
    }

    /**
     * This method tells if the marker will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the marker will be visible or false otherwise.
     */
    final boolean isIconVisibleAtZoom(float zoom) {
        // Both bounds are inclusive. With zoomFrom 16 and zoomTo 20, the icon counts as visible at
        // exactly 16.0 and 20.0. The Float and Boolean values are unboxed, so a zoom bound or
        // visibility that resolves to null at every level throws NullPointerException. The overall
        // isVisible() flag is not consulted here; callers such as isBadgeOrLabelVisibleAtZoom
        // combine it.
        return zoom >= getZoomFrom() && zoom <= getZoomTo() && isIconVisible();
    }

    /**
     * This method tells if the badge will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the badge will be visible or false otherwise.
     */
    final boolean isBadgeVisibleAtZoom(float zoom) {
        return zoom >= getBadgeZoomFrom() && zoom <= getBadgeZoomTo() && isBadgeVisible();
    }

    /**
     * This method tells if the label, marker or badge will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the label, marker or badge will be visible or false otherwise.
     */
    final boolean isBadgeOrLabelVisibleAtZoom(float zoom) {
        // isVisible() is evaluated first and short-circuits, so the per-part checks never run for
        // a hidden rule. A null overall visibility throws on unboxing.
        return isVisible() && (isLabelVisibleAtZoom(zoom) || isIconVisibleAtZoom(zoom) || isBadgeVisibleAtZoom(zoom));
    }

    /**
     * This method tells if the label will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the label will be visible or false otherwise.
     */
    final boolean isLabelVisibleAtZoom(float zoom) {
        return zoom >= getLabelZoomFrom() && zoom <= getLabelZoomTo() && isLabelVisible();
    }

    /**
     * This method tells if the wall will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the wall will be visible or false otherwise.
     */
    final boolean isWallVisibleAtZoom(float zoom) {
        // Wall, extrusion and 2D model check the overall visibility themselves. Label, icon,
        // badge, polygon and 3D model leave it to the caller.
        return isVisible() && zoom >= getWallZoomFrom() && zoom <= getWallZoomTo() && isWallVisible();
    }

    /**
     * This method tells if the polygon will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the polygon will be visible or false otherwise.
     */
    final boolean isPolygonVisibleAtZoom(float zoom) {
        return zoom >= getPolygonZoomFrom() && zoom <= getPolygonZoomTo() && isPolygonVisible();
    }

    /**
     * This method tells if the extrusion will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the extrusion will be visible or false otherwise.
     */
    final boolean isExtrusionVisibleAtZoom(float zoom) {
        return isVisible() && zoom >= getExtrusionZoomFrom() && zoom <= getExtrusionZoomTo() && isExtrusionVisible();
    }

    /**
     * This method tells if the model2d will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the model2d will be visible or false otherwise.
     */
    final boolean isModel2DVisibleAtZoom(float zoom) {
        return isVisible() && zoom >= getModel2DZoomFrom() && zoom <= getModel2DZoomTo() && isModel2DVisible();
    }

    /**
     * This method tells if the model3d will be visible at the given zoom level.
     * @param zoom float value.
     * @return true if the model3d will be visible or false otherwise.
     */
    final boolean isModel3DVisibleAtZoom(float zoom) {
        return zoom >= getModel3DZoomFrom() && zoom <= getModel3DZoomTo() && isModel3DVisible();
    }

    /**
     * This method tells if any part of this display rule is visible at the given zoom level.
     * @param zoom float value.
     * @return true if any of the label, marker, badge, polygon, extrusion, model3d, model2d or wall is visible. False otherwise.
     */
    final boolean isVisibleAtAnyZoom(float zoom) {
        // The leading isVisible() is what gates the polygon and 3D model here, since their own
        // checks do not include it.
        return isVisible()
                && (isBadgeOrLabelVisibleAtZoom(zoom)
                || isPolygonVisibleAtZoom(zoom)
                || isExtrusionVisibleAtZoom(zoom)
                || isModel3DVisibleAtZoom(zoom)
                || isModel2DVisibleAtZoom(zoom)
                || isWallVisibleAtZoom(zoom));
    }

    /**
     * Returns the current key at once. A resize with the current scale and size is requested
     * alongside and may replace iconCacheKey through iconReadyCallback. A later call can therefore
     * return a different key. When this rule has no key, the parent's key is used, walking up the
     * chain, and the empty string is returned when no level has one.
     */
    String resolveIconKey() {
        if (!iconCacheKey.isEmpty()) {
            IconCache.getInstance().resizeIcon(iconCacheKey, getIconScale(), getIconSize(), iconReadyCallback);
            return iconCacheKey;
        }

        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule)parentRef.get()).resolveIconKey();
        }

        return "";
    }

    /**
     * Same fallback as resolveIconKey, but the cached image is returned as loaded and no resize is
     * requested.
     */
    String resolveLabelImageKey(){
        if(!labelImageKey.isEmpty()){
           return labelImageKey;
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule)parentRef.get()).resolveLabelImageKey();
        }

        return "";
    }

    String resolveModel2DKey(){
        if(!model2DKey.isEmpty()){
            return model2DKey;
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule)parentRef.get()).resolveModel2DKey();
        }

        return "";
    }

    String resolveModel3DKey() {
        if (!model3DKey.isEmpty()) {
            return model3DKey;
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule)parentRef.get()).resolveModel3DKey();
        }

        return "";
    }

    WeakReference getParentRef() {
        return parentRef;
    }

    /**
     * Needs a non-empty model. The resolved width and height are unboxed from Double, so a null at
     * every level throws NullPointerException when a model is set. The image is requested only
     * when both are positive. The second argument is the aspect ratio: a model 4 m wide and 2 m
     * high gives 4 / 2 = 2.0. The key is stored only on success, so a failed load keeps the
     * earlier image.
     */
    private void loadModel2DIcon() {
        if (getModel2DModel() != null && !getModel2DModel().isEmpty()) {
            final ImageCallback callback = (key, error) -> {
                if (error == null) {
                    model2DKey = key;
                }
            };
            double height = getModel2DHeightMeters();
            double width = getModel2DWidthMeters();
            if (height > 0 && width > 0) {
                IconCache.getInstance().fetchSizedIcon(getModel2DModel(), width / height, callback, width, height);
            }
        }
    }

    /**
     * The key is stored only on success. A failed load leaves the previous 3D model key in place,
     * and an empty or null model requests nothing.
     */
    private void loadModel3D() {
        if(getModel3DModel() != null && !getModel3DModel().isEmpty()){
            final ImageCallback callback = (key, error) -> {
                if(error == null){
                    model3DKey = key;
                }
            };
            ModelLoader.getInstance().loadModel(getModel3DModel(), callback);
        }
    }

    /**
     * A graphic whose background image is missing throws NullPointerException inside the
     * condition. That exception is caught and logged, not rethrown, so a rule without a label
     * image can still be constructed. Both size arguments are 0, with CONTAIN and a scale of 1.
     */
    private void loadLabelImage() {
        try {
            if (getLabelStyleGraphic() != null && !getLabelStyleGraphic().getBackgroundImage().isEmpty()) {
                ImageCallback callback = (key, error) -> {
                    if (error == null) {
                        labelImageKey = key;
                    }
                };
                IconCache.getInstance().fetchIconFromUrl(getLabelStyleGraphic().getBackgroundImage(), 0, 0, BitmapUtils.ScaleMode.CONTAIN, 1f, callback);
            }
        } catch (NullPointerException npe) {
            MPDebugLog.LogE(LOG_TAG, "Display Rule " + ruleId + " has no graphic label image");
        }
    }

    /**
     * Holds the same lock as iconReadyCallback, so starting a load and handing over a parked
     * listener do not interleave. The source kind follows IconSource.getType, so a bitmap wins
     * over a URL, a URL over a resource id, and a resource id over a drawable. With an icon size
     * set, every kind is requested at that pixel size. Without one, bitmaps, drawables and
     * resources are only scaled, while URL icons are bounded by DisplayHolder.DEFAULT_ICON_SIZE.
     */
    private void loadIcon() {
        synchronized (LOCK) {
            if (icon != null) {
                // A null source or type NONE requests nothing, and iconCacheKey keeps whatever it
                // held.
                switch (icon.getType()) {
                    case BITMAP: {
                        // These assert statements check only when assertions are enabled. The
                        // icon.bitmap, icon.drawable, icon.resId and icon.tint fields are
                        // otherwise passed on as they are.
                        assert icon.bitmap != null;
                        if (getIconSize() != null) {
                            IconCache.getInstance().resizeAndCacheIcon(icon.bitmap, getIconWidthPx(), getIconHeightPx(), getIconScale(), iconReadyCallback);
                        } else {
                            IconCache.getInstance().scaleAndCacheIcon(icon.bitmap, getIconScale(), iconReadyCallback);
                        }
                        break;
                    }

                    case DRAWABLE: {
                        assert icon.drawable != null;
                        assert icon.tint != null;
                        if (getIconSize() != null) {
                            IconCache.getInstance().createIconFromDrawableSized(
                                    icon.drawable,
                                    icon.tint,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        } else {
                            IconCache.getInstance().createIconFromDrawable(
                                    icon.drawable,
                                    icon.tint,
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        }

                        break;
                    }

                    case RESID: {
                        assert icon.resId != null;
                        assert icon.tint != null;
                        if (getIconSize() != null) {
                            IconCache.getInstance().createIconFromResourceSized(
                                    icon.resId,
                                    icon.tint,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        } else {
                            IconCache.getInstance().createIconFromResource(
                                    icon.resId,
                                    icon.tint,
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        }

                        break;
                    }

                    case URL: {
                        assert icon.url != null;
                        if (getIconSize() != null) {
                            IconCache.getInstance().fetchIconFromUrl(
                                    icon.url,
                                    getIconWidthPx(),
                                    getIconHeightPx(),
                                    BitmapUtils.ScaleMode.CONTAIN,
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        } else {
                            IconCache.getInstance().fetchIconFromUrl(
                                    icon.url,
                                    DimensionUtils.toPixels(DisplayHolder.DEFAULT_ICON_SIZE.getWidth()),
                                    DimensionUtils.toPixels(DisplayHolder.DEFAULT_ICON_SIZE.getHeight()),
                                    BitmapUtils.ScaleMode.CONTAIN,
                                    getIconScale(),
                                    iconReadyCallback
                            );
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Precondition: getIconSize() resolves to a non-null size. Without one, this throws
     * AssertionError when assertions are enabled and NullPointerException otherwise. The same
     * holds for getIconWidthPx.
     */
    Integer getIconHeightPx() {
        assert getIconSize() != null;
        return DimensionUtils.toPixels(getIconSize().getHeight());
    }

    Integer getIconWidthPx() {
        assert getIconSize() != null;
        return DimensionUtils.toPixels(getIconSize().getWidth());
    }

    void setParentRef(WeakReference parentRef) {
        this.parentRef = parentRef;
    }

    /**
     * Only tests the referent. parentRef itself is assumed non-null, which every constructor in
     * this class that supplies its own reference guarantees by passing an empty WeakReference.
     */
    private boolean hasParent() {
        return parentRef.get() != null;
    }

    /**
     * Runs the groups in a fixed order and stops at the first failing check. Only AssertionError
     * and NullPointerException are caught, so any other exception from a getter propagates.
     * Outside developer mode a failure just returns false. In developer mode it is rethrown as
     * IllegalStateException carrying only the message, not the original exception.
     */
    private boolean validate() {
        if(!validationEnabled){
            return true;
        }
        try {
            validateRuleBasics();
            validatePolygon();
            validateWall();
            validateExtrusion();
            validateModel2D();
            validateModel3D();
            validateLabelStyle();
            validateBadge();
            return true;
        } catch (AssertionError | NullPointerException e) {
            /*
             * Only fail in developer mode
             */
            if (MPDebugLog.isDeveloperMode()) {
                throw new IllegalStateException("Validation failed for display rule " + getId() + ": " + e.getMessage());
            }
            return false;
        }
    }
    /**
     * Each group below runs its checks in the order listed. The first one that fails ends the
     * whole validate() call, and later checks are not run.
     */
    private void validateRuleBasics() {
        validateZoomRange();
        validateLabelZoomRange();
        validateId();
        validateIconUrl();
        validateIconVisibility();
        validateLabelMaxWidth();
        validateIconHeight();
        validateIconWidth();
    }

    private void validatePolygon() {
        validatePolygonZoomRange();
        validatePolygonStrokeWidth();
        validatePolygonFillColor();
        validatePolygonStrokeColor();
        validatePolygonFillOpacity();
        validatePolygonStrokeOpacity();
        validatePolygonLightness();
    }

    private void validateWall() {
        validateWallZoomRange();
        validateWallColor();
        validateWallHeight();
        validateWallLightness();
    }

    private void validateModel2D() {
        validateModel2DUri();
        validateModel2DVisibility();
        validateModel2DZoomRange();
        validateModel2DWidth();
        validateModel2DHeight();
        validateModel2DBearing();
    }

    private void validateModel3D() {
        validateModel3DUri();
        validateModel3DZoomRange();
        validateModel3DScale();
        validateModel3DRotationX();
        validateModel3DRotationY();
        validateModel3DRotationZ();
    }

    private void validateExtrusion() {
        validateExtrusionZoomRange();
        validateExtrusionColor();
        validateExtrusionHeight();
        validateExtrusionLightness();
    }

    private void validateBadge() {
        validateBadgeZoomRange();
        validateBadgeRadius();
        validateBadgeStrokeWidth();
        validateBadgeStrokeColor();
        validateBadgeFillColor();
        validateBadgeScale();
    }

    private void validateLabelStyle() {
        validateLabelTextColor();
        validateLabelTextOpacity();
        validateLabelHaloColor();
        validateLabelHaloWidth();
        validateLabelHaloBlur();
        validateLabelStyleBearing();
        validateLabelGraphic();
    }

    /**
     * Comparing the Float bounds unboxes them, so a null bound throws NullPointerException. It is
     * rethrown with a readable message. Through validate() this is caught; through a setter it
     * reaches the caller. The other zoom range checks follow the same rule.
     */
    private void validateZoomRange() {
        try {
            assertCondition(getZoomFrom() <= getZoomTo(),
                    "ZoomFrom is larger than ZoomTo: " + getZoomFrom() + ">" + getZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Zoom values are null");
        }
    }

    private void validateBadgeZoomRange() {
        try {
            assertCondition(getBadgeZoomFrom() <= getBadgeZoomTo(),
                    "Badge ZoomFrom is larger than ZoomTo:" +
                            getBadgeZoomFrom() + ">" + getBadgeZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Zoom values are null");
        }
    }

    private void validatePolygonZoomRange() {
        try {
            assertCondition(getPolygonZoomFrom() <= getPolygonZoomTo(),
                    "Polygon's ZoomFrom is larger than ZoomTo:" +
                            getPolygonZoomFrom() + ">" + getPolygonZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon zoom values are null");
        }
    }

    private void validateExtrusionZoomRange() {
        try {
            assertCondition(getExtrusionZoomFrom() <= getExtrusionZoomTo(),
                    "Extrusion's ZoomFrom is larger than ZoomTo:" +
                            getExtrusionZoomFrom() + ">" + getExtrusionZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion zoom values are null");
        }
    }

    private void validateWallZoomRange() {
        try {
            assertCondition(getWallZoomFrom() <= getWallZoomTo(),
                    "Wall's ZoomFrom is larger than ZoomTo:" +
                            getWallZoomFrom() + ">" + getWallZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall zoom values are null");
        }
    }

    private void validateModel3DZoomRange() {
        try {
            assertCondition(getModel3DZoomFrom() <= getModel3DZoomTo(),
                    "3D model ZoomFrom is larger than ZoomTo:" +
                            getModel3DZoomFrom() + ">" + getModel3DZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("3D model Zoom values are null");
        }
    }

    /**
     * Applies only while a 3D model is set. The scale must be strictly positive, so 0 fails as
     * well as negative values. With no model, a null scale passes because the || short-circuits.
     */
    private void validateModel3DScale() {
        try {
            assertCondition(getModel3DModel() == null || getModel3DScale() > 0,
                    "3D model has been set but Scale is negative: " + getModel3DScale());
        } catch (NullPointerException npe) {
            throw new NullPointerException("3D model scale is null");
        }
    }

    /**
     * With no 3D model set, the rotation is never read, so a null rotation passes. With a model
     * set, a null rotation throws NullPointerException and NaN fails. The Y and Z checks behave
     * the same way.
     */
    private void validateModel3DRotationX() {
        try {
            assertCondition(getModel3DModel() == null || !getModel3DRotationX().isNaN(),
                    "3D model has been set but Rotation X is NaN");
        } catch (NullPointerException npe) {
            throw new NullPointerException("3D model X is null");
        }
    }

    private void validateModel3DRotationY() {
        try {
            assertCondition(getModel3DModel() == null || !getModel3DRotationY().isNaN(),
                    "3D model has been set but Rotation Y is NaN");
        } catch (NullPointerException npe) {
            throw new NullPointerException("3D model Y is null");
        }
    }

    private void validateModel3DRotationZ() {
        try {
            assertCondition(getModel3DModel() == null || !getModel3DRotationZ().isNaN(),
                    "3D model has been set but Rotation Z is NaN");
        } catch (NullPointerException npe) {
            throw new NullPointerException("3D model Z is null");
        }
    }

    private void validateLabelZoomRange() {
        try {
            assertCondition(getLabelZoomFrom() <= getLabelZoomTo(),
                    "LabelZoomFrom is larger than LabelZoomTo: " +
                            getLabelZoomFrom() + ">" + getLabelZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Label zoom values are null");
        }
    }

    /**
     * Zero is allowed, and there is no upper bound.
     */
    private void validatePolygonLightness() {
        try {
            assertCondition(0 <= getPolygonLightnessFactor(),
                    "Polygon's LightnessFactor is negative:" +
                            getPolygonLightnessFactor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon lightness factor is null");
        }
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a fixed set of color names. Any other
     * string makes it throw IllegalArgumentException, which is turned into an AssertionError here.
     * A null color throws NullPointerException, which is rethrown with a readable message. Every
     * color check below follows this pattern.
     */
    private void validateExtrusionColor() {
        try {
            Color.parseColor(getExtrusionColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Extrusion's color is not a valid color:" +
                    getExtrusionColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion color is null");
        }
    }

    private void validateExtrusionHeight() {
        try {
            assertCondition(0 <= getExtrusionHeight(),
                    "Extrusion height is  negative:" +
                            getExtrusionHeight()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion height is null");
        }
    }

    private void validateExtrusionLightness() {
        try {
            assertCondition(0 <= getExtrusionLightnessFactor(),
                    "Extrusion's LightnessFactor is negative:" +
                            getExtrusionLightnessFactor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Extrusion lightness factor is null");
        }
    }

    private void validateWallColor() {
        try {
            Color.parseColor(getWallColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Wall's color is not a valid color:" +
                    getWallColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall color is null");
        }
    }

    private void validateWallHeight() {
        try {
            assertCondition(0 <= getWallHeight(),
                    "Wall height is  negative:" +
                            getWallHeight()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall height is null");
        }
    }

    private void validateWallLightness() {
        try {
            assertCondition(0 <= getWallLightnessFactor(),
                    "Wall's LightnessFactor is negative:" +
                            getWallLightnessFactor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Wall lightness factor is null");
        }
    }

    private void validatePolygonStrokeColor() {
        try {
            Color.parseColor(getPolygonStrokeColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Polygon's StrokeColor is not a valid color:" +
                    getPolygonStrokeColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke color is null");
        }
    }

    /**
     * A null model throws inside the expression, and the catch treats that as "no 2D model", so
     * null passes. A non-null model must be non-empty, so "" fails.
     */
    private void validateModel2DUri() {
        try {
            assertCondition((getModel2DModel() != null) == !getModel2DModel().isEmpty(),
                    "2D model URI is empty");
        } catch (NullPointerException npe) {
            // No 2D model set
        }
    }

    /**
     * Same rule as for the 2D model: a null 3D model passes, and "" fails.
     */
    private void validateModel3DUri() {
        try {
            assertCondition((getModel3DModel() != null) == !getModel3DModel().isEmpty(),
                    "3D model URI is empty");
        } catch (NullPointerException npe) {
            // No 3D model set
        }
    }

    /**
     * Passes when a 2D model is set or when the 2D model is not visible. A rule whose 2D model
     * visibility resolves to true without any model set fails.
     */
    private void validateModel2DVisibility() {
        try {
            assertCondition(getModel2DModel() != null || !Boolean.TRUE.equals(isModel2DVisible()),
                    "2D model is visible but no model has been set");
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model visibility is null");
        }
    }

    private void validatePolygonFillColor() {
        try {
            Color.parseColor(getPolygonFillColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Polygon's FillColor is not a valid color:" +
                    getPolygonFillColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon fill color is null");
        }
    }

    private void validatePolygonStrokeWidth() {
        try {
            assertCondition(0 <= getPolygonStrokeWidth(),
                    "Polygon's StrokeWidth is negative:" +
                            getPolygonStrokeWidth()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke width is null");
        }
    }

    private void validateBadgeStrokeWidth() {
        try {
            assertCondition(0 <= getBadgeStrokeWidth(),
                    "Badge StrokeWidth is negative:" +
                            getBadgeStrokeWidth()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke width is null");
        }
    }

    private void validateBadgeStrokeColor() {
        try {
            Color.parseColor(getBadgeStrokeColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Badge StrokeColor is not a valid color:" +
                    getBadgeStrokeColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Badge StrokeColor is null");
        }
    }

    private void validateBadgeFillColor() {
        try {
            Color.parseColor(getBadgeFillColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "Badge FillColor is not a valid color:" +
                    getBadgeFillColor()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Badge FillColor is null");
        }
    }

    private void validateBadgeScale() {
        try {
            assertCondition(getBadgeScale() >= 0,
                    "Badge Scale is negative: " + getModel3DScale());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Badge Scale is null");
        }
    }

    /**
     * Both bounds are inclusive, so 0 and 1 pass. NaN fails, because every comparison with NaN is
     * false. The fill opacity and label text opacity checks follow the same rule.
     */
    private void validatePolygonStrokeOpacity() {
        try {
            assertCondition(0 <= getPolygonStrokeOpacity() && 1 >= getPolygonStrokeOpacity(),
                    "Polygon's StrokeOpacity is outside bounds 0>=i>=1:" +
                            getPolygonStrokeOpacity()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon stroke opacity is null");
        }
    }

    private void validatePolygonFillOpacity() {
        try {
            assertCondition(0 <= getPolygonFillOpacity() && 1 >= getPolygonFillOpacity(),
                    "Polygon's FillOpacity is outside bounds 0>=i>=1:" +
                            getPolygonFillOpacity()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Polygon fill opacity is null");
        }
    }

    /**
     * An empty id fails, and a null id throws NullPointerException from isEmpty().
     */
    private void validateId() {
        try {
            assertCondition(!getId().isEmpty(), "Display Rule ID is invalid: " + getId());
        } catch (NullPointerException npe) {
            throw new NullPointerException("ID is null");
        }
    }

    /**
     * Checked only once an icon has been loaded into iconCacheKey. Zero passes. With a loaded icon
     * but no icon size at any level, getIconHeightPx throws, and that is reported as a null
     * height. The width check mirrors this.
     */
    private void validateIconHeight() {
        try {
            assertCondition(!hasIconKey() || getIconHeightPx() >= 0,
                    "Icon is set but IconHeight is 0 or negative: " +
                            getIconHeightPx()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon height is null");
        }
    }

    /**
     * URLUtil.isValidUrl returns false for null or empty input instead of throwing. A rule with no
     * icon URL at any level, including one that uses a bitmap or drawable icon, fails here.
     */
    private void validateIconUrl() {
        try {
            assertCondition(URLUtil.isValidUrl(getIconUrl()),
                    "Display Rule icon URL is not a valid URL: " +
                            getIconUrl()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("iconUrl is null");
        }
    }

    private void validateIconVisibility() {
        try {
            assertCondition(getIconUrl() != null || icon != null || !isIconVisible(),
                    "Icon is visible but no icon has been set");
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon visibility is null");
        }
    }

    private void validateIconWidth() {
        try {
            assertCondition(!hasIconKey() || getIconWidthPx() >= 0,
                    "Icon is set but IconWidth is 0 or negative: " + getIconWidthPx());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Icon width is null");
        }
    }

    /**
     * Zero is allowed, and a null width resolved at every level throws on unboxing. The badge
     * radius, halo width and halo blur checks follow the same non-negative rule.
     */
    private void validateLabelMaxWidth() {
        try {
            assertCondition(getLabelMaxWidth() >= 0,
                    "LabelMaxWidth is negative: " + getLabelMaxWidth());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Label max width is null");
        }
    }

    private void validateLabelTextColor() {
        try {
            Color.parseColor(getLabelStyleTextColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "LabelStyle's TextColor is not a valid color:" + getLabelStyleTextColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle text color is null");
        }
    }

    private void validateLabelTextOpacity() {
        try {
            assertCondition(0 <= getLabelStyleTextOpacity() && 1 >= getLabelStyleTextOpacity(),
                    "LabelStyle's TextOpacity is outside bounds 0>=i>=1:" +
                            getLabelStyleTextOpacity()
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle text opacity is null");
        }
    }

    private void validateBadgeRadius() {
        try {
            assertCondition(getBadgeRadius() >= 0,
                    "Badge radius is negative:" + getBadgeRadius());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle text color is null");
        }
    }

    private void validateLabelHaloColor() {
        try {
            Color.parseColor(getLabelStyleHaloColor());
        } catch (IllegalArgumentException iae) {
            assertCondition(false, "LabelStyle's HaloColor is not a valid color:" + getLabelStyleHaloColor());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle halo color is null");
        }
    }

    private void validateLabelHaloWidth() {
        try {
            assertCondition(getLabelStyleHaloWidth() >= 0,
                    "LabelStyle's HaloWidth is negative:" + getLabelStyleHaloWidth());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle halo width is null");
        }
    }

    private void validateLabelHaloBlur() {
        try {
            assertCondition(getLabelStyleHaloBlur() >= 0,
                    "LabelStyle's HaloWidth is negative:" + getLabelStyleHaloBlur());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle halo blur is null");
        }
    }

    /**
     * Both ends are inclusive, so 0 and 360 pass. NaN fails, because both comparisons are false.
     * The 2D model bearing check uses the same range.
     */
    private void validateLabelStyleBearing() {
        try {
            assertCondition(0 <= getLabelStyleBearing() && 360 >= getLabelStyleBearing(),
                    "LabelStyle's TextOpacity is outside bounds 0>=i>=360:" + getLabelStyleBearing());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle text opacity is null");
        }
    }

    private void validateModel2DBearing() {
        try {
            assertCondition(0 <= getModel2DBearing() && 360 >= getModel2DBearing(),
                    "2D model has bearing set outside bounds 0>=i>=360:" + getLabelStyleBearing());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle text opacity is null");
        }
    }

    private void validateModel2DZoomRange() {
        try {
            assertCondition(getModel2DZoomFrom() <= getModel2DZoomTo(),
                    "2D model ZoomFrom is larger than ZoomTo:" +
                            getModel2DZoomFrom() + ">" + getModel2DZoomTo());
        } catch (NullPointerException npe) {
            throw new NullPointerException("Zoom values are null");
        }
    }

    /**
     * Checked only while a 2D model is set. Zero passes here, although loadModel2DIcon requests
     * the image only when both width and height are greater than zero. The height check mirrors
     * this.
     */
    private void validateModel2DWidth() {
        try {
            assertCondition(getModel2DModel() == null || getModel2DWidthMeters() >= 0,
                    "2D model has been set but WidthMeters is 0 or negative: " +
                            getModel2DWidthMeters());
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model width is null");
        }
    }

    private void validateModel2DHeight() {
        try {
            assertCondition(getModel2DModel() == null || getModel2DHeightMeters() >= 0,
                    "2D model has been set but HeightMeters is 0 or negative: " +
                            getModel2DHeightMeters());
        } catch (NullPointerException npe) {
            throw new NullPointerException("2D model height is null");
        }
    }

    /**
     * A rule without a label graphic at any level passes. With a graphic, the background image
     * must be a valid URL.
     */
    private void validateLabelGraphic() {
        if (getLabelStyleGraphic() == null) {
            return;
        }

        try {
            assertCondition(URLUtil.isValidUrl(getLabelStyleGraphic().getBackgroundImage()),
                    "LabelStyle's graphic backgroundImage is not a valid URL: " +
                            getLabelStyleGraphic().getBackgroundImage());
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle graphic backgroundImage is null");
        }

        try {
            // Each stretch group is a pair [start, end] with start < end. For example, {{5, 15},
            // {30, 40}} passes, while {{15, 5}} and {{5, 5}} fail. An empty array passes. A null
            // array throws in the loop and is rethrown with its own message. getStretchY is
            // checked the same way below.
            int[][] stretches = getLabelStyleGraphic().getStretchX();
            for (int[] stretch : stretches) {
                assertCondition(stretch.length == 2,
                        "Encountered error in LabelStyle's graphic stretchX, the length of each stretch group must be 2: " + Arrays.toString(stretches)
                );
                assertCondition(stretch[0] < stretch[1],
                        "Encountered error in LabelStyle's graphic stretchX, the second value must be larger than the first value: " + Arrays.toString(stretches)
                );
            }
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle graphic stretchX is null");
        }

        try {
            int[][] stretches = getLabelStyleGraphic().getStretchY();
            for (int[] stretch : stretches) {
                assertCondition(stretch.length == 2,
                        "Encountered error in LabelStyle's graphic stretchY, the length of each stretch group must be 2: " + Arrays.toString(stretches)
                );
                assertCondition(stretch[0] < stretch[1],
                        "Encountered error in LabelStyle's graphic stretchX, the second value must be larger than the first value: " + Arrays.toString(stretches)
                );
            }
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle graphic stretchY is null");
        }

        try {
            // The content array must hold exactly four entries. A null array throws
            // NullPointerException.
            assertCondition(getLabelStyleGraphic().getContent().length == 4,
                    "Encountered error in LabelStyle's graphic content, the length of the array must be 4:" + Arrays.toString(getLabelStyleGraphic().getContent())
            );
        } catch (NullPointerException npe) {
            throw new NullPointerException("LabelStyle graphic content is null");
        }
    }

    /**
     * Takes a boxed Boolean, and only Boolean.FALSE throws, so a null condition counts as passing.
     * It throws AssertionError whether or not the JVM runs with assertions enabled, unlike the
     * assert statements in loadIcon.
     */
    private void assertCondition(Boolean condition, String message) {
        if (Boolean.FALSE.equals(condition)) {
            throw new AssertionError(message);
        }
    }

    /**
     * The null test is extra: every field initializer and writer in this class stores a non-null
     * key.
     */
    private boolean hasIconKey() {
        return iconCacheKey != null && !iconCacheKey.isEmpty();
    }

    /**
     * Every setter goes through here. The rule-changed listener fires after the field is replaced,
     * so anything it triggers already reads the new values. The listener is a static field and
     * must be set before the first setter or options call.
     */
    private void applyRule(MPImmutableDisplayRule next) {
        overrideRule = next;
        DisplayRuleEvents.ruleChangedListener.onResult();
    }

    /**
     * Only the low 24 bits are kept, so alpha is dropped. For example, 0x80FF8800 becomes
     * "#FF8800". %06X pads with leading zeros, so 0xFF0000FF becomes "#0000FF". Every int color
     * overload goes through this, so an int color can never carry transparency into the rule.
     */
    private static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

     /**
      * Carries one icon source. When several fields happen to be set, getType decides in this
      * order: bitmap, then url, then resId, then drawable. It reports NONE when all of them are
      * null, as for new IconSource((String) null). The tint is used only with a resource id or a
      * drawable.
      */
     static class IconSource {
        enum IconType {
            BITMAP,
            URL,
            RESID,
            DRAWABLE,
            NONE
        }

        String url;
        Integer resId;
        Integer tint;
        Drawable drawable;
        Bitmap bitmap;

        IconSource(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        IconSource(String url) {
            this.url = url;
        }

        /**
         * The ints are boxed into Integer fields, so any resource id, including 0, makes getType
         * report RESID.
         */
        IconSource(int resId, int tint) {
            this.resId = resId;
            this.tint = tint;
        }

        IconSource(Drawable drawable, int tint) {
            this.drawable = drawable;
            this.tint = tint;
        }

        IconType getType() {
            if (bitmap != null) {
                return IconType.BITMAP;
            }
            if (url != null) {
                return IconType.URL;
            }
            if (resId != null) {
                return IconType.RESID;
            }
            if (drawable != null) {
                return IconType.DRAWABLE;
            }

            return IconType.NONE;
        }
    }

    /**
     * This method returns whether or not this display rule is visible.
     *
     * @return true if the display rule is visible or false otherwise.
     */
    @Override
    public Boolean isVisible() {
        // The fallback pattern shared by every getter below is: own override, then default rule,
        // then parent, otherwise null. The parent is looked up again on each call. If it is
        // collected between hasParent() and the second get(), requireNonNull throws
        // NullPointerException instead of returning null.
        if (overrideRule.isVisible() != null) {
            return overrideRule.isVisible();
        }
        if (defaultRule.isVisible() != null) {
            return defaultRule.isVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of this display rule.
     *
     * @param isVisible true if the display rule will be visible or false otherwise
     */
    public void setVisible(Boolean isVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setVisible(isVisible).build());
    }

    /**
     * This method sets the zoom level from which the icon is shown.
     *
     * @param zoomFrom The lower zoom level.
     */
    public void setZoomFrom(Float zoomFrom) {
        // The check runs outside validate(), so an inverted range throws AssertionError from this
        // setter in every mode. The value has already been stored by then. Example: to move a
        // 10–15 range to 18–22, calling setZoomFrom(18) first fails because 18 > 15. Calling
        // setZoomTo(22) first works.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setZoomFrom(zoomFrom).build());
        validateZoomRange();
    }

    /**
     * This method returns the zoom from level.
     *
     * @return the lower zoom level.
     */
    @Override
    public Float getZoomFrom() {
        if (overrideRule.getZoomFrom() != null) {
            return overrideRule.getZoomFrom();
        }
        if (defaultRule.getZoomFrom() != null) {
            return defaultRule.getZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the icon is shown.
     *
     * @param zoomTo The upper zoom level.
     */
    public void setZoomTo(Float zoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setZoomTo(zoomTo).build());
        validateZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the upper zoom level.
     */
    @Override
    public Float getZoomTo() {
        if (overrideRule.getZoomTo() != null) {
            return overrideRule.getZoomTo();
        }
        if (defaultRule.getZoomTo() != null) {
            return defaultRule.getZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getZoomTo();
        }

        return null;
    }

    /**
     * This method sets the label that will be displayed on the map. It can either be static or
     * dynamic text (depends on {@link #setLabelType(MPLabelType)}).
     *
     * @param label (String, required)
     */
    public void setLabel(String label) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabel(label).build());
    }

    /**
     * This method sets the {@link MPLabelType} for this display rule.
     *
     * @param labelType (MPLabelType, required)
     */
    public void setLabelType(MPLabelType labelType) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelType(labelType).build());
    }

    /**
     * Use this method for retrieving the current {@link MPLabelType} for this display rule.
     *
     * @return the {@link MPLabelType}
     */
    @Override
    public MPLabelType getLabelType() {
        if (overrideRule.getLabelType() != null) {
            return overrideRule.getLabelType();
        }
        if (defaultRule.getLabelType() != null) {
            return defaultRule.getLabelType();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelType();
        }

        return null;
    }

    /**
     * This method sets the max width at which the label text will break into multiple lines.
     *
     * @param labelMaxWidth (Integer, required) the max width of the label
     */
    public void setLabelMaxWidth(Integer labelMaxWidth) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelMaxWidth(labelMaxWidth).build());
        validateLabelMaxWidth();
    }

    /**
     * Use this method for retrieving the max width at which the label text will break into multiple lines.
     *
     * @return the max width of the label
     */
    @Override
    public Integer getLabelMaxWidth() {
        if (overrideRule.getLabelMaxWidth() != null) {
            return overrideRule.getLabelMaxWidth();
        }
        if (defaultRule.getLabelMaxWidth() != null) {
            return defaultRule.getLabelMaxWidth();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelMaxWidth();
        }

        return null;
    }

    /**
     * Use this method for retrieving the label string that is currently applied to this display
     * rule.
     *
     * @return the String object for the label text
     */
    @Override
    public String getLabel() {
        if (overrideRule.getLabel() != null) {
            return overrideRule.getLabel();
        }
        if (defaultRule.getLabel() != null) {
            return defaultRule.getLabel();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabel();
        }

        return null;
    }

    /**
     * This method sets the text color of the label that will be displayed on the map.
     *
     * @param textColor (String, required) can be represented as HEX representation such as #8C6276 or Color ex. "red"
     */
    public void setLabelStyleTextColor(String textColor) {
        // The label style builder starts from the override's label style, so label fields set
        // earlier through this object are kept. Default and parent label values are not copied
        // into the override. The other label style setters below follow the same pattern.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule(new MPLabelStyleDisplayRule.Builder(overrideRule.getLabelStyleDisplayRule()).setTextColor(textColor).build()).build());
        validateLabelTextColor();
    }

    /**
     * This method retrieves the text color for the label.
     *
     * @return the String representation of the text color which is applied to the label
     */
    public String getLabelStyleTextColor() {
        if (overrideRule.getLabelStyleTextColor() != null) {
            return overrideRule.getLabelStyleTextColor();
        }
        if (defaultRule.getLabelStyleTextColor() != null) {
            return defaultRule.getLabelStyleTextColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleTextColor();
        }

        return null;
    }

    /**
     * This method sets the text color using Android Color class for the label that will be displayed on the map.
     *
     * @param textColor (Color, required)
     */
    public void setLabelStyleTextColor(int textColor) {
        // Goes through colorToHex, so the alpha of the int color is dropped before validation.
        setLabelStyleTextColor(colorToHex(textColor));
    }

    /**
     * This method sets the text size of the label that will be displayed on the map.
     *
     * @param textSize (Integer, required) the text size
     */
    public void setLabelStyleTextSize(Integer textSize) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setTextSize(textSize).build())).build());
    }

    /**
     * This method retrieves the label text size currently applied the this display rule.
     *
     * @return the text size currently set
     */
    @Override
    public Integer getLabelStyleTextSize() {
        if (overrideRule.getLabelStyleTextSize() != null) {
            return overrideRule.getLabelStyleTextSize();
        }
        if (defaultRule.getLabelStyleTextSize() != null) {
            return defaultRule.getLabelStyleTextSize();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleTextSize();
        }

        return null;
    }

    /**
     * This method sets the text opacity of the label that will be displayed on the map.
     *
     * @param textOpacity (Float, required) the opacity value given as between 0.0 (invisible) and 1.0 (fully visible)
     */
    public void setLabelStyleTextOpacity(Float textOpacity) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setTextOpacity(textOpacity).build())).build());
        validateLabelTextOpacity();
    }

    /**
     * This method retrieves the opacity currently applied the this display rule.
     *
     * @return the opacity currently set in the range from 0 to 1.
     */
    public Float getLabelStyleTextOpacity() {
        if (overrideRule.getLabelStyleTextOpacity() != null) {
            return overrideRule.getLabelStyleTextOpacity();
        }
        if (defaultRule.getLabelStyleTextOpacity() != null) {
            return defaultRule.getLabelStyleTextOpacity();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleTextOpacity();
        }

        return null;
    }

    /**
     * This method sets the halo color of the label that will be displayed on the map.
     *
     * @param haloColor (String, nullable) can be represented as HEX representation such as #8C6276 or Color ex. "red"
     */
    public void setLabelStyleHaloColor(String haloColor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setHaloColor(haloColor).build())).build());
        validateLabelHaloColor();
    }

    /**
     * This method retrieves the halo color currently applied the this display rule.
     *
     * @return the String representation of the halo color which is applied to the label
     */
    public String getLabelStyleHaloColor() {
        if (overrideRule.getLabelStyleHaloColor() != null) {
            return overrideRule.getLabelStyleHaloColor();
        }
        if (defaultRule.getLabelStyleHaloColor() != null) {
            return defaultRule.getLabelStyleHaloColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleHaloColor();
        }

        return null;
    }

    /**
     * This method sets the halo width of the label that will be displayed on the map.
     *
     * @param haloWidth (Integer, required) the halo width
     */
    public void setLabelStyleHaloWidth(Integer haloWidth) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setHaloWidth(haloWidth).build())).build());
        validateLabelHaloWidth();
    }

    /**
     * This method retrieves the halo width currently applied the this display rule.
     *
     * @return the halo width currently set.
     */
    public Integer getLabelStyleHaloWidth() {
        if (overrideRule.getLabelStyleHaloWidth() != null) {
            return overrideRule.getLabelStyleHaloWidth();
        }
        if (defaultRule.getLabelStyleHaloWidth() != null) {
            return defaultRule.getLabelStyleHaloWidth();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleHaloWidth();
        }

        return null;
    }

    /**
     * This method sets the halo blur of the label that will be displayed on the map.
     *
     * @param haloBlur (Integer, required) the halo blur
     */
    public void setLabelStyleHaloBlur(Integer haloBlur) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setHaloBlur(haloBlur).build())).build());
        validateLabelHaloBlur();
    }

    /**
     * This method retrieves the halo blur currently applied the this display rule.
     *
     * @return the halo blur currently set.
     */
    public Integer getLabelStyleHaloBlur() {
        if (overrideRule.getLabelStyleHaloBlur() != null) {
            return overrideRule.getLabelStyleHaloBlur();
        }
        if (defaultRule.getLabelStyleHaloBlur() != null) {
            return defaultRule.getLabelStyleHaloBlur();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleHaloBlur();
        }

        return null;
    }

    /**
     * This method sets the position of the label that will be displayed on the map.
     *
     * @param position (MPLabelPosition, required)
     */
    public void setLabelStylePosition(MPLabelPosition position) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule((new MPLabelStyleDisplayRule.Builder((overrideRule.getLabelStyleDisplayRule())).setPosition(position).build())).build());
    }

    /**
     * This method retrieves the label position currently applied the this display rule represented by {@link MPLabelPosition}.
     *
     * @return the position currently set
     */
    public MPLabelPosition getLabelStylePosition() {
        if (overrideRule.getLabelStylePosition() != null) {
            return overrideRule.getLabelStylePosition();
        }
        if (defaultRule.getLabelStylePosition() != null) {
            return defaultRule.getLabelStylePosition();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStylePosition();
        }

        return null;
    }

    /**
     * This method sets the bearing of the label in degrees that will be displayed on the
     * map.
     *
     * @param bearing (Float, required) bearing in degrees, from 0 to 360
     */
    public void setLabelStyleBearing(Float bearing) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelStyleDisplayRule(new MPLabelStyleDisplayRule.Builder(overrideRule.getLabelStyleDisplayRule()).setBearing(bearing).build()).build());
        validateLabelStyleBearing();
    }

    /**
     * This method retrieves the bearing currently applied the this display rule.
     *
     * @return the bearing in degrees currently set for this display rule.
     */
    public Float getLabelStyleBearing() {
        if (overrideRule.getLabelStyleBearing() != null) {
            return overrideRule.getLabelStyleBearing();
        }
        if (defaultRule.getLabelStyleBearing() != null) {
            return defaultRule.getLabelStyleBearing();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleBearing();
        }

        return null;
    }

    /**
     * This method sets the label graphic represented by {@link MPLabelGraphic}.
     *
     * @param graphic the graphic object
     */
    public void setLabelStyleGraphic(MPLabelGraphic graphic) {
        // The graphic currently in effect may come from the default rule or the parent. The
        // listener is removed from it in any case, because this rule's label image is about to
        // follow the new graphic.
        MPLabelGraphic currentGraphic = getLabelStyleGraphic();
        if (currentGraphic != null) {
            currentGraphic.removeImageChangedListener(readyListener);
        }
        if (graphic != null) {
            graphic.addImageChangedListener(readyListener);
        }

        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setLabelStyleDisplayRule(new MPLabelStyleDisplayRule.Builder(overrideRule.getLabelStyleDisplayRule()).setGraphic(graphic).build()).build());
        // Runs after applyRule, so getLabelStyleGraphic() already resolves to the new graphic and
        // its background image is the one loaded.
        loadLabelImage();
        validateLabelGraphic();
    }

    /**
     * This method retrieves the currently set label graphic object applied to this display rule.
     *
     * @return the the graphic object currently set.
     */
    public MPLabelGraphic getLabelStyleGraphic() {
        if (overrideRule.getLabelStyleGraphic() != null) {
            return overrideRule.getLabelStyleGraphic();
        }
        if (defaultRule.getLabelStyleGraphic() != null) {
            return defaultRule.getLabelStyleGraphic();
        }

        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelStyleGraphic();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show a label.
     *
     * @return true if labels will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isLabelVisible() {
        if (overrideRule.isLabelVisible() != null) {
            return overrideRule.isLabelVisible();
        }
        if (defaultRule.isLabelVisible() != null) {
            return defaultRule.isLabelVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isLabelVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of labels currently applied to the display rule.
     *
     * @param isLabelVisible true if the label will be visible or false otherwise
     */
    public void setLabelVisible(Boolean isLabelVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelVisible(isLabelVisible).build());
    }

    /**
     * This method sets the zoom level from which the label is shown.
     *
     * @param labelZoomFrom (Float, required) The lower level zoom factor.
     */
    public void setLabelZoomFrom(Float labelZoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelZoomFrom(labelZoomFrom).build());
        validateLabelZoomRange();
    }

    /**
     * This method returns the zoom from level.
     *
     * @return the lower zoom level.
     */
    public Float getLabelZoomFrom() {
        if (overrideRule.getLabelZoomFrom() != null) {
            return overrideRule.getLabelZoomFrom();
        }
        if (defaultRule.getLabelZoomFrom() != null) {
            return defaultRule.getLabelZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the label is shown.
     *
     * @param labelZoomTo (Float, required) The upper level zoom factor.
     */
    public void setLabelZoomTo(Float labelZoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setLabelZoomTo(labelZoomTo).build());
        validateLabelZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the higher zoom level.
     */
    public Float getLabelZoomTo() {
        if (overrideRule.getLabelZoomTo() != null) {
            return overrideRule.getLabelZoomTo();
        }
        if (defaultRule.getLabelZoomTo() != null) {
            return defaultRule.getLabelZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getLabelZoomTo();
        }

        return null;
    }

    /**
     * This method sets an icon on this display rule.
     *
     * @param url (String, required) url of the icon.
     */
    public void setIcon(String url) {
        // The source is built from the resolved URL, not from the argument. Passing null therefore
        // falls back to the default or parent URL, or to a NONE source when none exists.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setIcon(url).build());
        icon = new IconSource(getIconUrl());
        loadIcon();
    }

    /**
     * Use this method to set an icon from a drawable tinted with the given color. If a
     * {@link MPIconSize} is set, the icon is created with that size.
     *
     * @param icon    drawable object.
     * @param tintHex the HEX string value of a tint color
     */
    public void setIcon(Drawable icon, String tintHex) {
        // Color.parseColor throws IllegalArgumentException for an unknown color string. That
        // happens before the current icon is replaced, so a bad tint leaves the old icon in place.
        this.icon = new IconSource(icon, Color.parseColor(tintHex));
        loadIcon();
    }

    /**
     * Use this method to set an icon from a provided drawable.
     *
     * @param icon           drawable object.
     * @param tintColorValue the Android color value represented by an Integer
     */
    public void setIcon(Drawable icon, int tintColorValue) {
        this.icon = new IconSource(icon, tintColorValue);
        loadIcon();
    }

    /**
     * Use this method to set an icon from a drawable object.
     *
     * @param icon drawable object.
     */
    public void setIcon(Drawable icon) {
        // Uses a tint of 0. setIcon(int) below does the same.
        this.icon = new IconSource(icon, 0);
        loadIcon();
    }

    /**
     * This will set an icon from a provided Android resource ID. If a {@link MPIconSize} is set,
     * the icon is created with that size.
     *
     * @param resId resource ID for the local icon drawable.
     */
    public void setIcon(int resId) {
        this.icon = new IconSource(resId, 0);
        loadIcon();
    }

    /**
     * This will set an icon from a provided Android resource ID and HEX string representation of a
     * tint color.
     *
     * @param resId     resource ID for the local icon drawable.
     * @param tintColor the HEX string value of a tint color
     */
    public void setIcon(int resId, String tintColor) {
        this.icon = new IconSource(resId, Color.parseColor(tintColor));
        loadIcon();
    }

    /**
     * This will set an icon from a provided Android resource ID that will be tinted with a
     * specified color value.
     *
     * @param resId     resource ID for the local icon drawable.
     * @param tintColor the Android color value represented by an Integer
     */
    public void setIcon(int resId, int tintColor) {
        this.icon = new IconSource(resId, tintColor);
        loadIcon();
    }

    /**
     * This will set an icon from a provided Bitmap object.
     *
     * @param bitmap bitmap image object
     */
    public void setIcon(Bitmap bitmap) {
        this.icon = new IconSource(bitmap);
        loadIcon();
    }

    /**
     * Use this to get the current icon image bitmap. If the icon is not loaded yet, the callback
     * is invoked once it has been loaded.
     */
    public void getIconAsync(OnResultAndDataReadyListener<Bitmap> callback) {
        // An empty key means no icon has finished loading yet. Only one listener is parked at a
        // time. A second call made before the load completes replaces the first, and the first is
        // then never called. The parked listener is delivered later from iconReadyCallback.
        synchronized (LOCK) {
            if (iconCacheKey.isEmpty()) {
                pendingIconCallback = callback;
                return;
            }
        }

        // Reached only once a key exists. The key is read again here, outside the lock.
        IconCache.getInstance().getIconAsync(iconCacheKey, (data, error) -> {
            callback.onResult(data.getIcon(), error);
        });
    }

    /**
     * This method returns the url set on this display rule.
     *
     * @return the URL string.
     */
    @Override
    public String getIconUrl() {
        if (overrideRule.getIconUrl() != null) {
            return overrideRule.getIconUrl();
        }
        if (defaultRule.getIconUrl() != null) {
            return defaultRule.getIconUrl();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getIconUrl();
        }

        return null;
    }

    /**
     * Use this method to set the anchor point of the icon.
     *
     * @param iconPlacement the anchor point represented by the {@link MPIconPlacement} enum.
     */
    public void setIconPlacement(MPIconPlacement iconPlacement) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setIconPlacement(iconPlacement).build());
    }

    /**
     * Use this method to retrieve the anchor point of the icon as the enum MPIconPlacement.
     *
     * @return the anchor point of the icon.
     */
    public MPIconPlacement getIconPlacement() {
        if (overrideRule.getIconPlacement() != null) {
            return overrideRule.getIconPlacement();
        }
        if (defaultRule.getIconPlacement() != null) {
            return defaultRule.getIconPlacement();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getIconPlacement();
        }

        return null;
    }

    /**
     * Use this method to set the {@link MPIconSize} for this display rule.
     *
     * @param width  (int, required) the value of the width of the icon bitmap
     * @param height (int, required) the value of the height of the icon bitmap
     */
    public void setIconSize(int width, int height) {
        MPIconSize iconSize = new MPIconSize(width, height);
        // The int width and height are wrapped into an MPIconSize and stored through applyRule
        // before the reload, so loadIcon reads the new size.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setIconSize(iconSize).build());

        // When no source exists yet but a URL resolves at some level, a URL source is created so
        // the new size actually triggers a load.
        if (icon == null && getIconUrl() != null) {
            icon = new IconSource(getIconUrl());
        }
        loadIcon();
        // These checks run only when iconCacheKey is non-empty. Right after the call above, that
        // key is still the previous icon's key until the resized load finishes.
        validateIconHeight();
        validateIconWidth();
    }

    /**
     * Use this method to retrieve the icon size currently set on this display rule.
     *
     * @return the {@link MPIconSize} set for this display rule.
     */
    public MPIconSize getIconSize() {
        if (overrideRule.getIconSize() != null) {
            return overrideRule.getIconSize();
        }
        if (defaultRule.getIconSize() != null) {
            return defaultRule.getIconSize();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getIconSize();
        }

        return null;
    }

    /**
     * Use this method to set the scale of the icon set on this display rule.
     *
     * @param iconScale (Float, required) the factor to scale the icon with
     */
    public void setIconScale(Float iconScale) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setIconScale(iconScale).build());
        // Same fallback as in setIconSize: the new scale only takes effect through a reload, so a
        // URL source is created when none exists.
        if (icon == null && getIconUrl() != null) {
            icon = new IconSource(getIconUrl());
        }
        loadIcon();
    }

    /**
     * This method retrieves the scale of the icon set on this display rule.
     *
     * @return the scale factor of the icon
     */
    public Float getIconScale() {
        if (overrideRule.getIconScale() != null) {
            return overrideRule.getIconScale();
        }
        if (defaultRule.getIconScale() != null) {
            return defaultRule.getIconScale();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getIconScale();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show an icon.
     *
     * @return true if the icon will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isIconVisible() {
        if (overrideRule.isIconVisible() != null) {
            return overrideRule.isIconVisible();
        }
        if (defaultRule.isIconVisible() != null) {
            return defaultRule.isIconVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isIconVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of icon currently applied to the display rule.
     *
     * @param isIconVisible true if the icon will be visible or false otherwise
     */
    public void setIconVisible(Boolean isIconVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setIconVisible(isIconVisible).build());
        // Like the other field checks, this one runs directly, so a failure throws in every mode.
        validateIconVisibility();
    }

    /**
     * This method retrieves the ID of this {@link MPDisplayRule}.
     *
     * @return the ID.
     */
    public String getId() {
        return ruleId;
    }

    /**
     * This method returns whether or not this display rule have been set to show a polygon.
     *
     * @return true if the polygon will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isPolygonVisible() {
        if (overrideRule.isPolygonVisible() != null) {
            return overrideRule.isPolygonVisible();
        }
        if (defaultRule.isPolygonVisible() != null) {
            return defaultRule.isPolygonVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isPolygonVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of polygon currently applied to the display rule.
     *
     * @param isPolygonVisible true if the polygon will be visible or false otherwise
     */
    public void setPolygonVisible(Boolean isPolygonVisible) {
        // The polygon builder starts from the override's polygon sub-rule, so other polygon values
        // set through this object are kept. The wall, extrusion, 2D model, 3D model and badge
        // setters use the same seeding.
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setVisible(isPolygonVisible).build()).build());
    }

    /**
     * This method retrieves the fill color of the polygon.
     *
     * @return the String representation of the fill color.
     */
    @Override
    public String getPolygonFillColor() {
        if (overrideRule.getPolygonFillColor() != null) {
            return overrideRule.getPolygonFillColor();
        }
        if (defaultRule.getPolygonFillColor() != null) {
            return defaultRule.getPolygonFillColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonFillColor();
        }

        return null;
    }

    /**
     * This method sets the fill color of the polygon(s) merged with this display rule.
     *
     * @param fillColor the HEX string representation of the fill color.
     */
    public void setPolygonFillColor(String fillColor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setFillColor(fillColor).build()).build());
        validatePolygonFillColor();
    }

    /**
     * This method sets the fill color of the polygon(s) merged with this display rule.
     *
     * @param fillColor the Android color value represented by an Integer
     */
    public void setPolygonFillColor(int fillColor) {
        // Goes through colorToHex, so alpha is dropped. The same applies to the stroke, extrusion
        // and wall int overloads.
        setPolygonFillColor(colorToHex(fillColor));
    }

    /**
     * This method retrieves the fill opacity of the polygon.
     *
     * @return the fill opacity of the polygon
     */
    @Override
    public Float getPolygonFillOpacity() {
        if (overrideRule.getPolygonFillOpacity() != null) {
            return overrideRule.getPolygonFillOpacity();
        }
        if (defaultRule.getPolygonFillOpacity() != null) {
            return defaultRule.getPolygonFillOpacity();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonFillOpacity();
        }

        return null;
    }

    /**
     * This method sets the fill opacity of the merged polygon(s).
     *
     * @param fillOpacity the fill opacity of the polygon ranging from 0 to 1
     */
    public void setPolygonFillOpacity(Float fillOpacity) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setFillOpacity(fillOpacity).build()).build());
        validatePolygonFillOpacity();
    }

    /**
     * This method retrieves the lightness factor of the polygon.
     *
     * @return the lightness factor of the polygon.
     */
    @Override
    public Float getPolygonLightnessFactor() {
        if (overrideRule.getPolygonLightnessFactor() != null) {
            return overrideRule.getPolygonLightnessFactor();
        }
        if (defaultRule.getPolygonLightnessFactor() != null) {
            return defaultRule.getPolygonLightnessFactor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonLightnessFactor();
        }

        return null;
    }

    /**
     * This method sets the lightness factor of the merged polygon(s).
     *
     * @param lightnessFactor the factor value.
     */
    public void setPolygonLightnessFactor(Float lightnessFactor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setLightnessFactor(lightnessFactor).build()).build());
        validatePolygonLightness();
    }

    /**
     * This method retrieves the stroke color of the polygon.
     *
     * @return the stroke color.
     */
    @Override
    public String getPolygonStrokeColor() {
        if (overrideRule.getPolygonStrokeColor() != null) {
            return overrideRule.getPolygonStrokeColor();
        }
        if (defaultRule.getPolygonStrokeColor() != null) {
            return defaultRule.getPolygonStrokeColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonStrokeColor();
        }

        return null;
    }

    /**
     * This method sets the stroke color of the merged polygon(s).
     *
     * @param strokeColor the HEX String representation of the color.
     */
    public void setPolygonStrokeColor(String strokeColor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setStrokeColor(strokeColor).build()).build());
        validatePolygonStrokeColor();
    }

    /**
     * This method sets the stroke color of the merged polygon(s).
     *
     * @param strokeColor the Android color value represented by an Integer
     */
    public void setPolygonStrokeColor(int strokeColor) {
        setPolygonStrokeColor(colorToHex(strokeColor));
    }

    /**
     * This method retrieves the stroke width of the polygon.
     *
     * @return the stroke width.
     */
    @Override
    public Float getPolygonStrokeWidth() {
        if (overrideRule.getPolygonStrokeWidth() != null) {
            return overrideRule.getPolygonStrokeWidth();
        }
        if (defaultRule.getPolygonStrokeWidth() != null) {
            return defaultRule.getPolygonStrokeWidth();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonStrokeWidth();
        }

        return null;
    }

    /**
     * This method sets the stroke width of the merged polygon(s).
     *
     * @param strokeWidth the stroke width.
     */
    public void setPolygonStrokeWidth(Float strokeWidth) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setStrokeWidth(strokeWidth).build()).build());
        validatePolygonStrokeWidth();
    }

    /**
     * This method sets the stroke opacity of the merged polygon(s).
     *
     * @param strokeOpacity the stroke opacity ranging from 0 to 1.
     */
    public void setPolygonStrokeOpacity(Float strokeOpacity) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setStrokeOpacity(strokeOpacity).build()).build());
        validatePolygonStrokeOpacity();
    }

    /**
     * This method retrieves the stroke opacity of the polygon.
     *
     * @return the stroke opacity.
     */
    @Override
    public Float getPolygonStrokeOpacity() {
        if (overrideRule.getPolygonStrokeOpacity() != null) {
            return overrideRule.getPolygonStrokeOpacity();
        }
        if (defaultRule.getPolygonStrokeOpacity() != null) {
            return defaultRule.getPolygonStrokeOpacity();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonStrokeOpacity();
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the polygon(s) of this display rule are shown.
     *
     * @param polygonZoomFrom The lower zoom level
     */
    public void setPolygonZoomFrom(Float polygonZoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setZoomFrom(polygonZoomFrom).build()).build());
        validatePolygonZoomRange();
    }

    /**
     * This method returns the zoom from level.
     *
     * @return the zoom from level.
     */
    @Override
    public Float getPolygonZoomFrom() {
        if (overrideRule.getPolygonZoomFrom() != null) {
            return overrideRule.getPolygonZoomFrom();
        }
        if (defaultRule.getPolygonZoomFrom() != null) {
            return defaultRule.getPolygonZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the polygon(s) of this display rule are shown.
     *
     * @param polygonZoomTo The zoom to level.
     */
    public void setPolygonZoomTo(Float polygonZoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setPolygonDisplayRule(new PolygonDisplayRule.PolygonDisplayRuleBuilder(overrideRule.getPolygonDisplayRule()).setZoomTo(polygonZoomTo).build()).build());
        validatePolygonZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getPolygonZoomTo() {
        if (overrideRule.getPolygonZoomTo() != null) {
            return overrideRule.getPolygonZoomTo();
        }
        if (defaultRule.getPolygonZoomTo() != null) {
            return defaultRule.getPolygonZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getPolygonZoomTo();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show an extrusion.
     *
     * @return true if the extrusion will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isExtrusionVisible() {
        if (overrideRule.isExtrusionVisible() != null) {
            return overrideRule.isExtrusionVisible();
        }
        if (defaultRule.isExtrusionVisible() != null) {
            return defaultRule.isExtrusionVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isExtrusionVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of extrusion currently applied to the display rule.
     *
     * @param isExtrusionVisible true if the extrusion will be visible or false otherwise
     */
    public void setExtrusionVisible(Boolean isExtrusionVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule()).setVisible(isExtrusionVisible).build()).build());
    }

    /**
     * This method sets the color of the extrusion(s) merged with this display rule.
     *
     * @param color the HEX String representation of the color.
     */
    public void setExtrusionColor(String color) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule()).setColor(color).build()).build());
        validateExtrusionColor();
    }

    /**
     * This method sets the color of the extrusion(s) merged with this display rule.
     *
     * @param color the Android color value represented by an Integer
     */
    public void setExtrusionColor(int color) {
        setExtrusionColor(colorToHex(color));
    }

    /**
     * This method retrieves the color of the extrusion(s) merged with this display rule.
     *
     * @return the String representation of the color if exists.
     */
    @Override
    public String getExtrusionColor() {
        if (overrideRule.getExtrusionColor() != null) {
            return overrideRule.getExtrusionColor();
        }
        if (defaultRule.getExtrusionColor() != null) {
            return defaultRule.getExtrusionColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getExtrusionColor();
        }

        return null;
    }

    /**
     * This method sets the height of the extrusion(s).
     *
     * @param height the height of the extrusion(s).
     */
    public void setExtrusionHeight(Float height) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule((new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule())).setHeight(height).build())
                .build());
        validateExtrusionHeight();
    }

    /**
     * This method returns the height of the extrusion.
     *
     * @return the height.
     */
    @Override
    public Float getExtrusionHeight() {
        if (overrideRule.getExtrusionHeight() != null) {
            return overrideRule.getExtrusionHeight();
        }
        if (defaultRule.getExtrusionHeight() != null) {
            return defaultRule.getExtrusionHeight();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getExtrusionHeight();
        }

        return null;
    }

    /**
     * This method sets the lightness factor for the extrusion(s).
     *
     * @param lightnessFactor an {@link Float} value indicating the lightness.
     */
    public void setExtrusionLightnessFactor(Float lightnessFactor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule(new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule()).setLightnessFactor(lightnessFactor).build())
                .build());
        validateExtrusionLightness();
    }

    /**
     * This method returns the lightness factor of the extrusion(s).
     *
     * @return the lightness factor.
     */
    @Override
    public Float getExtrusionLightnessFactor() {
        if (overrideRule.getExtrusionLightnessFactor() != null) {
            return overrideRule.getExtrusionLightnessFactor();
        }
        if (defaultRule.getExtrusionLightnessFactor() != null) {
            return defaultRule.getExtrusionLightnessFactor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getExtrusionLightnessFactor();
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the extrusion(s) of this display rule are shown.
     *
     * @param zoomFrom The lower zoom level
     */
    public void setExtrusionZoomFrom(Float zoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule((new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule())).setZoomFrom(zoomFrom).build())
                .build());
        validateExtrusionZoomRange();
    }

    /**
     * This method returns the zoom level from which the extrusion is visible.
     *
     * @return a {@link Float} value indicating the lower zoom level.
     */
    @Override
    public Float getExtrusionZoomFrom() {
        if (overrideRule.getExtrusionZoomFrom() != null) {
            return overrideRule.getExtrusionZoomFrom();
        }
        if (defaultRule.getExtrusionZoomFrom() != null) {
            return defaultRule.getExtrusionZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getExtrusionZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the extrusion(s) of this display rule are shown.
     *
     * @param zoomTo The zoom to level.
     */
    public void setExtrusionZoomTo(Float zoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setExtrusionDisplayRule((new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder(overrideRule.getExtrusionDisplayRule())).setZoomTo(zoomTo).build())
                .build());
        validateExtrusionZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getExtrusionZoomTo() {
        if (overrideRule.getExtrusionZoomTo() != null) {
            return overrideRule.getExtrusionZoomTo();
        }
        if (defaultRule.getExtrusionZoomTo() != null) {
            return defaultRule.getExtrusionZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getExtrusionZoomTo();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show a wall.
     *
     * @return true if the wall will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isWallVisible() {
        if (overrideRule.isWallVisible() != null) {
            return overrideRule.isWallVisible();
        }
        if (defaultRule.isWallVisible() != null) {
            return defaultRule.isWallVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isWallVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of wall currently applied to the display rule.
     *
     * @param isWallVisible true if the wall will be visible or false otherwise
     */
    public void setWallVisible(Boolean isWallVisible) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setVisible(isWallVisible).build()).build()));
    }

    /**
     * This method sets the color of the wall(s) merged with this display rule.
     *
     * @param color the HEX String representation of the color.
     */
    public void setWallColor(String color) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setColor(color).build()).build());
        validateWallColor();
    }

    /**
     * This method sets the color of the wall(s) merged with this display rule.
     *
     * @param color the Android color value represented by an Integer
     */
    public void setWallColor(int color) {
        setWallColor(colorToHex(color));
    }

    /**
     * This method retrieves the color of the wall.
     *
     * @return the String representation of the color.
     */
    @Override
    public String getWallColor() {
        if (overrideRule.getWallColor() != null) {
            return overrideRule.getWallColor();
        }
        if (defaultRule.getWallColor() != null) {
            return defaultRule.getWallColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getWallColor();
        }

        return null;
    }

    /**
     * This method sets height of the wall(s).
     *
     * @param height the height of the wall(s).
     */
    public void setWallHeight(Float height) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setHeight(height).build()).build());
        validateWallHeight();
    }

    /**
     * This method returns the height of the wall.
     *
     * @return the height.
     */
    @Override
    public Float getWallHeight() {
        if (overrideRule.getWallHeight() != null) {
            return overrideRule.getWallHeight();
        }
        if (defaultRule.getWallHeight() != null) {
            return defaultRule.getWallHeight();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getWallHeight();
        }

        return null;
    }

    /**
     * This method sets the lightness factor for the wall(s).
     *
     * @param lightnessFactor an {@link Float} value indicating the lightness.
     */
    public void setWallLightnessFactor(Float lightnessFactor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setLightnessFactor(lightnessFactor).build()).build());
        validateWallLightness();
    }

    /**
     * This method returns the lightness factor of the wall(s).
     *
     * @return the lightness factor or null if no lightness factor exists.
     */
    @Override
    public Float getWallLightnessFactor() {
        if (overrideRule.getWallLightnessFactor() != null) {
            return overrideRule.getWallLightnessFactor();
        }
        if (defaultRule.getWallLightnessFactor() != null) {
            return defaultRule.getWallLightnessFactor();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getWallLightnessFactor();
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the wall(s) of this display rule are shown.
     *
     * @param zoomFrom The lower zoom level
     */
    public void setWallZoomFrom(Float zoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setZoomFrom(zoomFrom).build()).build());
        validateWallZoomRange();
    }

    /**
     * This method returns the zoom level from which the wall is visible.
     *
     * @return a {@link Float} value indicating the lower zoom level.
     */
    @Override
    public Float getWallZoomFrom() {
        if (overrideRule.getWallZoomFrom() != null) {
            return overrideRule.getWallZoomFrom();
        }
        if (defaultRule.getWallZoomFrom() != null) {
            return defaultRule.getWallZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getWallZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the wall(s) of this display rule are shown.
     *
     * @param zoomTo The zoom to level.
     */
    public void setWallZoomTo(Float zoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setWallDisplayRule(new WallDisplayRule.WallDisplayRuleBuilder(overrideRule.getWallDisplayRule()).setZoomTo(zoomTo).build()).build());
        validateWallZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getWallZoomTo() {
        if (overrideRule.getWallZoomTo() != null) {
            return overrideRule.getWallZoomTo();
        }
        if (defaultRule.getWallZoomTo() != null) {
            return defaultRule.getWallZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getWallZoomTo();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show a model2d.
     *
     * @return true if the model2d will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isModel2DVisible() {
        if (overrideRule.isModel2DVisible() != null) {
            return overrideRule.isModel2DVisible();
        }
        if (defaultRule.isModel2DVisible() != null) {
            return defaultRule.isModel2DVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isModel2DVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of model2D currently applied to the display rule.
     *
     * @param isModel2DVisible true if the model2d will be visible or false otherwise
     */
    public void setModel2DVisible(Boolean isModel2DVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setVisible(isModel2DVisible).build()).build());
    }

    /**
     * This method sets the model of 2D image.
     *
     * @param model URL to model2d
     */
    public void setModel2DModel(String model) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setModel(model).build()).build());
        // The load starts before the check, so even a value the check rejects reaches
        // loadModel2DIcon. That method skips an empty or null model and skips a model without
        // positive dimensions.
        loadModel2DIcon();
        validateModel2DUri();
    }

    /**
     * This method returns the two dimensional model of the image.
     *
     * @return the model2d if exists.
     */
    @Override
    public String getModel2DModel() {
        if (overrideRule.getModel2DModel() != null) {
            return overrideRule.getModel2DModel();
        }
        if (defaultRule.getModel2DModel() != null) {
            return defaultRule.getModel2DModel();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DModel();
        }

        return null;
    }

    /**
     * This method sets the bearing of the model2d.
     *
     * @param bearing the bearing value
     */
    public void setModel2DBearing(Double bearing) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setBearing(bearing).build()).build());
        validateModel2DBearing();
    }

    /**
     * This method returns the model2d bearing.
     *
     * @return the bearing if exists.
     */
    @Override
    public Double getModel2DBearing() {
        if (overrideRule.getModel2DBearing() != null) {
            return overrideRule.getModel2DBearing();
        }
        if (defaultRule.getModel2DBearing() != null) {
            return defaultRule.getModel2DBearing();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DBearing();
        }

        return null;
    }

    /**
     * This method sets the height in meter of model2d.
     *
     * @param height the height of the model2d.
     */
    public void setModel2DHeightMeters(Double height) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setHeightMeters(height).build()).build());
        validateModel2DHeight();
    }

    /**
     * This method returns the height of model2d.
     *
     * @return the height in meters if set otherwise returns null
     */
    @Override
    public Double getModel2DHeightMeters() {
        if (overrideRule.getModel2DHeightMeters() != null) {
            return overrideRule.getModel2DHeightMeters();
        }
        if (defaultRule.getModel2DHeightMeters() != null) {
            return defaultRule.getModel2DHeightMeters();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DHeightMeters();
        }

        return null;
    }

    /**
     * This method sets the width in meter of model2d.
     *
     * @param width the width of the model2d.
     */
    public void setModel2DWidthMeters(Double width) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setWidthMeters(width).build()).build());
        validateModel2DWidth();
    }

    /**
     * This method returns the width of model2d.
     *
     * @return the width in meters if set otherwise returns null
     */
    @Override
    public Double getModel2DWidthMeters() {
        if (overrideRule.getModel2DWidthMeters() != null) {
            return overrideRule.getModel2DWidthMeters();
        }
        if (defaultRule.getModel2DWidthMeters() != null) {
            return defaultRule.getModel2DWidthMeters();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DWidthMeters();
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the model2d of this display rule is shown.
     *
     * @param zoomFrom The lower zoom level
     */
    public void setModel2DZoomFrom(Float zoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setZoomFrom(zoomFrom).build()).build());
        validateModel2DZoomRange();
    }

    /**
     * This method returns the zoom level from which the model2d is visible.
     *
     * @return a {@link Float} value indicating the lower zoom level.
     */
    @Override
    public Float getModel2DZoomFrom() {
        if (overrideRule.getModel2DZoomFrom() != null) {
            return overrideRule.getModel2DZoomFrom();
        }
        if (defaultRule.getModel2DZoomFrom() != null) {
            return defaultRule.getModel2DZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the model2d of this display rule is shown.
     *
     * @param zoomTo The zoom to level.
     */
    public void setModel2DZoomTo(Float zoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule).setModel2DDisplayRule(new Model2DDisplayRule.Model2DDisplayRuleBuilder(overrideRule.getModel2DDisplayRule()).setZoomTo(zoomTo).build()).build());
        validateModel2DZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getModel2DZoomTo() {
        if (overrideRule.getModel2DZoomTo() != null) {
            return overrideRule.getModel2DZoomTo();
        }
        if (defaultRule.getModel2DZoomTo() != null) {
            return defaultRule.getModel2DZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel2DZoomTo();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show a model3d.
     *
     * @return true if the model3d will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isModel3DVisible() {
        // Reads getModel3DDisplayRule() on both rules without a null check. Both the override and
        // the default rule must therefore always carry a 3D sub-rule. The other 3D model getters
        // rely on the same thing.
        if (overrideRule.getModel3DDisplayRule().getVisible() != null) {
            return overrideRule.getModel3DDisplayRule().getVisible();
        }
        if (defaultRule.getModel3DDisplayRule().getVisible() != null) {
            return defaultRule.getModel3DDisplayRule().getVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isModel3DVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of model3d currently applied to the display rule.
     *
     * @param isModel3DVisible true if the model3d will be visible or false otherwise
     */
    public void setModel3DVisible(Boolean isModel3DVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setVisible(isModel3DVisible).build()).build());
    }

    /**
     * This method sets the model of 3D image.
     *
     * @param model URL to model3d
     */
    public void setModel3DModel(String model) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setModel(model).build()).build());
        // The load starts before the check. An empty model is skipped by loadModel3D, and a null
        // one is skipped too.
        loadModel3D();
        validateModel3DUri();
    }

    /**
     * This method returns the three dimensional model of the image.
     *
     * @return the model3d if exists.
     */
    @Override
    public String getModel3DModel() {
        if (overrideRule.getModel3DDisplayRule().getModel() != null) {
            return overrideRule.getModel3DDisplayRule().getModel();
        }
        if (defaultRule.getModel3DDisplayRule().getModel() != null) {
            return defaultRule.getModel3DDisplayRule().getModel();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DModel();
        }

        return null;
    }

    /**
     * This method sets the scale of model3D.
     *
     * @param scale the scale for the model.
     */
    public void setModel3DScale(Float scale) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setScale(scale).build())).build());
        validateModel3DScale();
    }

    /**
     * This method returns the scale of model3D.
     *
     * @return the scale value set, otherwise return null if not set
     */
    public Float getModel3DScale() {
        if (overrideRule.getModel3DDisplayRule().getScale() != null) {
            return overrideRule.getModel3DDisplayRule().getScale();
        }
        if (defaultRule.getModel3DDisplayRule().getScale() != null) {
            return defaultRule.getModel3DDisplayRule().getScale();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DScale();
        }

        return null;
    }

    /**
     * This method sets the rotation X of model3D.
     *
     * @param x the rotation of the model.
     */
    public void setModel3DRotationX(Float x) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setRotationX(x).build())).build());
        validateModel3DRotationX();
    }

    /**
     * This method returns the rotation X of model3D.
     *
     * @return the rotation value set, otherwise return null if not set
     */
    @Override
    public Float getModel3DRotationX() {
        if (overrideRule.getModel3DDisplayRule().getRotationX() != null) {
            return overrideRule.getModel3DDisplayRule().getRotationX();
        }
        if (defaultRule.getModel3DDisplayRule().getRotationX() != null) {
            return defaultRule.getModel3DDisplayRule().getRotationX();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DRotationX();
        }

        return null;
    }

    /**
     * This method sets the rotation Y of model3D.
     *
     * @param y the rotation of the model.
     */
    public void setModel3DRotationY(Float y) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setRotationY(y).build())).build());
        validateModel3DRotationY();
    }

    /**
     * This method returns the rotation Y of model3D.
     *
     * @return the rotation in Y set, otherwise return null if not set
     */
    @Override
    public Float getModel3DRotationY() {
        if (overrideRule.getModel3DDisplayRule().getRotationY() != null) {
            return overrideRule.getModel3DDisplayRule().getRotationY();
        }
        if (defaultRule.getModel3DDisplayRule().getRotationY() != null) {
            return defaultRule.getModel3DDisplayRule().getRotationY();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DRotationY();
        }

        return null;
    }

    /**
     * This method sets the rotation Z of model3D.
     *
     * @param z the rotation of the model.
     */
    public void setModel3DRotationZ(Float z) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setRotationZ(z).build())).build());

        validateModel3DRotationZ();
    }

    /**
     * This method returns the rotation Z of model3D.
     *
     * @return the rotation in Z set otherwise returns null
     */
    @Override
    public Float getModel3DRotationZ() {
        if (overrideRule.getModel3DDisplayRule().getRotationZ() != null) {
            return overrideRule.getModel3DDisplayRule().getRotationZ();
        }
        if (defaultRule.getModel3DDisplayRule().getRotationZ() != null) {
            return defaultRule.getModel3DDisplayRule().getRotationZ();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DRotationZ();
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the model3d of this display rule is shown.
     *
     * @param zoomFrom The lower zoom level
     */
    public void setModel3DZoomFrom(Float zoomFrom) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setZoomFrom(zoomFrom).build())).build());
        validateModel3DZoomRange();
    }

    /**
     * This method returns the zoom level from which the model3d is visible.
     *
     * @return a {@link Float} value indicating the lower zoom level.
     */
    @Override
    public Float getModel3DZoomFrom() {
        if (overrideRule.getModel3DDisplayRule().getZoomFrom() != null) {
            return overrideRule.getModel3DDisplayRule().getZoomFrom();
        }
        if (defaultRule.getModel3DDisplayRule().getZoomFrom() != null) {
            return defaultRule.getModel3DDisplayRule().getZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the model3D of this display rule is shown.
     *
     * @param zoomTo The zoom to level.
     */
    public void setModel3DZoomTo(Float zoomTo) {
        applyRule((new MPImmutableDisplayRule.Builder(overrideRule)
                .setModel3DDisplayRule(new Model3DDisplayRule.Model3DDisplayRuleBuilder(overrideRule.getModel3DDisplayRule()).setZoomTo(zoomTo).build())).build());
        validateModel3DZoomRange();
    }

    /**
     * This method returns the zoom to level.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getModel3DZoomTo() {
        if (overrideRule.getModel3DDisplayRule().getZoomTo() != null) {
            return overrideRule.getModel3DDisplayRule().getZoomTo();
        }
        if (defaultRule.getModel3DDisplayRule().getZoomTo() != null) {
            return defaultRule.getModel3DDisplayRule().getZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getModel3DZoomTo();
        }

        return null;
    }

    /**
     * This method returns whether or not this display rule have been set to show a badge.
     *
     * @return true if the badge will be drawn on the map or vice-versa.
     */
    @Override
    public Boolean isBadgeVisible() {
        if (overrideRule.isBadgeVisible() != null) {
            return overrideRule.isBadgeVisible();
        }
        if (defaultRule.isBadgeVisible() != null) {
            return defaultRule.isBadgeVisible();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).isBadgeVisible();
        }

        return null;
    }

    /**
     * Toggle the visibility of the badge currently applied to the display rule.
     *
     * @param isBadgeVisible true if the badge will be visible or false otherwise
     */
    public void setBadgeVisible(Boolean isBadgeVisible) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setVisible(isBadgeVisible).build()).build());
    }

    /**
     * This method sets the fill color of the badge.
     *
     * @param fillColor the HEX String representation of the color.
     */
    public void setBadgeFillColor(String fillColor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setFillColor(fillColor).build()).build());
        validateBadgeFillColor();
    }

    /**
     * This method retrieves the fill color of the badge.
     *
     * @return the String representation of the fill color.
     */
    @Override
    public String getBadgeFillColor() {
        if (overrideRule.getBadgeFillColor() != null) {
            return overrideRule.getBadgeFillColor();
        }
        if (defaultRule.getBadgeFillColor() != null) {
            return defaultRule.getBadgeFillColor();
        }
        if (hasParent()) {
            // Unlike most getters, requireNonNull here wraps the parent's result rather than the
            // parent. A badge fill color that is null at every level above therefore throws
            // NullPointerException instead of returning null. The other badge getters that wrap
            // the result behave the same way.
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeFillColor());
        }

        return null;
    }

    /**
     * This method sets the position of the badge.
     *
     * @param position the {@link MPBadgePosition} of the badge.
     */
    public void setBadgePosition(MPBadgePosition position) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setBadgePosition(position).build()).build());
    }

    /**
     * This method retrieves the position of the badge.
     *
     * @return the {@link MPBadgePosition} of the badge.
     */
    @Override
    public MPBadgePosition getBadgePosition() {
        if (overrideRule.getBadgePosition() != null) {
            return overrideRule.getBadgePosition();
        }
        if (defaultRule.getBadgePosition() != null) {
            return defaultRule.getBadgePosition();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgePosition());
        }

        return null;
    }

    /**
     * This method sets the radius of the badge.
     *
     * @param radius the radius of the badge.
     */
    public void setBadgeRadius(Integer radius) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setRadius(radius).build()).build());
        validateBadgeRadius();
    }

    /**
     * This method retrieves the radius of the badge.
     *
     * @return the radius.
     */
    @Override
    public Integer getBadgeRadius() {
        if (overrideRule.getBadgeRadius() != null) {
            return overrideRule.getBadgeRadius();
        }
        if (defaultRule.getBadgeRadius() != null) {
            return defaultRule.getBadgeRadius();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeRadius());
        }

        return null;
    }

    /**
     * This method sets the scale of the badge.
     *
     * @param scale the scale of the badge.
     */
    public void setBadgeScale(Float scale) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setScale(scale).build()).build());
        validateBadgeScale();
    }

    /**
     * This method retrieves the scale of the badge.
     *
     * @return the scale.
     */
    @Override
    public Float getBadgeScale() {
        if (overrideRule.getBadgeScale() != null) {
            return overrideRule.getBadgeScale();
        }
        if (defaultRule.getBadgeScale() != null) {
            return defaultRule.getBadgeScale();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeScale());
        }

        return null;
    }

    /**
     * This method sets the stroke color of the badge.
     *
     * @param strokeColor the HEX String representation of the color.
     */
    public void setBadgeStrokeColor(String strokeColor) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setStrokeColor(strokeColor).build()).build());
        validateBadgeStrokeColor();
    }

    /**
     * This method retrieves the stroke color of the badge.
     *
     * @return the String representation of the stroke color.
     */
    @Override
    public String getBadgeStrokeColor() {
        if (overrideRule.getBadgeStrokeColor() != null) {
            return overrideRule.getBadgeStrokeColor();
        }
        if (defaultRule.getBadgeStrokeColor() != null) {
            return defaultRule.getBadgeStrokeColor();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeStrokeColor());
        }

        return null;
    }

    /**
     * This method sets the stroke width of the badge.
     *
     * @param strokeWidth the stroke width.
     */
    public void setBadgeStrokeWidth(Float strokeWidth) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setStrokeWidth(strokeWidth).build()).build());
        validateBadgeStrokeWidth();
    }

    /**
     * This method retrieves the stroke width of the badge.
     *
     * @return the stroke width.
     */
    @Override
    public Float getBadgeStrokeWidth() {
        if (overrideRule.getBadgeStrokeWidth() != null) {
            return overrideRule.getBadgeStrokeWidth();
        }
        if (defaultRule.getBadgeStrokeWidth() != null) {
            return defaultRule.getBadgeStrokeWidth();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeStrokeWidth());
        }

        return null;
    }

    /**
     * This method sets the zoom level from which the badge is shown.
     *
     * @param zoomFrom The lower zoom level
     */
    public void setBadgeZoomFrom(Float zoomFrom) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setZoomFrom(zoomFrom).build()).build());
        validateBadgeZoomRange();
    }

    /**
     * This method returns the zoom level from which the badge is visible.
     *
     * @return the lower zoom level.
     */
    @Override
    public Float getBadgeZoomFrom() {
        if (overrideRule.getBadgeZoomFrom() != null) {
            return overrideRule.getBadgeZoomFrom();
        }
        if (defaultRule.getBadgeZoomFrom() != null) {
            return defaultRule.getBadgeZoomFrom();
        }
        if (hasParent()) {
            return Objects.requireNonNull((MPDisplayRule) parentRef.get()).getBadgeZoomFrom();
        }

        return null;
    }

    /**
     * This method sets the zoom level up to which the badge is shown.
     *
     * @param zoomTo The zoom to level.
     */
    public void setBadgeZoomTo(Float zoomTo) {
        applyRule(new MPImmutableDisplayRule.Builder(overrideRule)
                .setBadgeDisplayRule(new MPBadgeDisplayRule.Builder(overrideRule.getBadgeDisplayRule()).setZoomTo(zoomTo).build()).build());
        validateBadgeZoomRange();
    }

    /**
     * This method returns the zoom to level of the badge.
     *
     * @return the zoom to level.
     */
    @Override
    public Float getBadgeZoomTo() {
        if (overrideRule.getBadgeZoomTo() != null) {
            return overrideRule.getBadgeZoomTo();
        }
        if (defaultRule.getBadgeZoomTo() != null) {
            return defaultRule.getBadgeZoomTo();
        }
        if (hasParent()) {
            return Objects.requireNonNull(((MPDisplayRule) parentRef.get()).getBadgeZoomTo());
        }

        return null;
    }

    /**
     * Validates all values of this display rule. In developer mode a failed validation throws.
     *
     * @return (boolean, required) If the display rule is valid
     * @throws IllegalStateException If validation fails while in developer mode
     */
    @Override
    public boolean isValid() throws IllegalStateException {
        // Runs the full validation. When validation is disabled, this always returns true without
        // checking anything.
        return validate();
    }
}

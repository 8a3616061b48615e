// Stand-in for the Mapbox Maps SDK's layer property values: each constant keeps its style text.
package com.mapbox.maps.extension.style.layers.properties.generated

enum class Visibility(val value: String) { VISIBLE("visible"), NONE("none") }

/**
 * Only ROUND here; the style spec's line-cap, which the real Mapbox LineCap follows, also allows
 * butt and square.
 */
enum class LineCap(val value: String) { ROUND("round") }

enum class LineJoin(val value: String) { ROUND("round") }

enum class CirclePitchAlignment(val value: String) { MAP("map") }

enum class CirclePitchScale(val value: String) { MAP("map") }

enum class ClipLayerTypes(val value: String) { MODEL("model") }

enum class IconPitchAlignment(val value: String) { MAP("map") }

enum class IconRotationAlignment(val value: String) { MAP("map") }

enum class IconTextFit(val value: String) { BOTH("both") }

enum class ModelType(val value: String) { COMMON_3D("common-3d") }

enum class SymbolPlacement(val value: String) { POINT("point") }

enum class SymbolZOrder(val value: String) { SOURCE("source") }

enum class TextAnchor(val value: String) { CENTER("center"), TOP("top") }

enum class TextJustify(val value: String) { CENTER("center") }

enum class TextPitchAlignment(val value: String) { MAP("map") }

enum class TextRotationAlignment(val value: String) { MAP("map") }

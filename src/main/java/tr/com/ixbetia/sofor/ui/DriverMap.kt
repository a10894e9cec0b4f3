/*
 * Shows the driver's map inside Compose by wrapping a MapLibre MapView that is created once and
 * driven by the host lifecycle. When the map is ready it loads a remote vector style, hides its
 * POI layers and adds fixed GeoJSON sources with their layers in drawing order. It publishes the
 * map and style as Compose state only after that setup is done. Three keyed effects then push data
 * into those sources and layers: driver position and target, zone polygons and routes, and camera
 * framing. Each effect does nothing until that state is set, and a touch gesture on the map
 * reports back through onUserMoved.
 */
package tr.com.ixbetia.sofor.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs
import kotlin.math.cos
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon
import tr.com.ixbetia.sofor.Prefs
import tr.com.ixbetia.sofor.R
import tr.com.ixbetia.sofor.RouteInfo
import tr.com.ixbetia.sofor.Zone

/**
 * Initial camera target, used once in getMapAsync before any driver or target position exists.
 */
private val ADANA = LatLng(36.9914, 35.3308)
private const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

/** İlçe sınırı dolgusu: yarı saydam kırmızı zemin + beyaz çapraz şeritli desen. */
private fun zoneHatchBitmap(size: Int = 32): Bitmap {
    // Builds a square tile that the zone fill repeats, so the pattern stays sharp at every zoom;
    // the default size 32 gives a stroke width of 32 * 0.28 = 8.96 px.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0x558A0A0D.toInt()) // yarı saydam #8A0A0D
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xA8FFFFFF.toInt()
        strokeWidth = size * 0.28f
    }
    val s = size.toFloat()
    // The three strokes lie on x + y = 0, x + y = s and x + y = 2s, so stripes cut off at the
    // top-left and bottom-right corners line up with the next tile and the hatch looks continuous
    // when repeated.
    c.drawLine(-s, s, s, -s, p)
    c.drawLine(0f, s, s, 0f, p)
    c.drawLine(0f, s * 2f, s * 2f, 0f, p)
    return bmp
}

/**
 * A null point gives an empty FeatureCollection, so setting this JSON clears the source and the
 * marker disappears.
 */
private fun pointJson(p: LatLng?): String = FeatureCollection.fromFeatures(
    listOfNotNull(p?.let { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) })
).toJson()

/**
 * RouteInfo coords are pairs with latitude first, which are swapped here because GeoJSON points
 * take longitude first.
 */
private fun lineFeature(r: RouteInfo): Feature =
    Feature.fromGeometry(LineString.fromLngLats(r.coords.map { Point.fromLngLat(it.second, it.first) }))

/**
 * MapLibre + OpenFreeMap "liberty" stili.
 * Sürücü haritası (ilçe sınırı, rota çizgileri, konum ve hedef).
 */
@Composable
fun DriverMap(
    me: LatLng?,
    target: LatLng?,
    targetColor: String,
    bottomPadding: Int,
    topPadding: Int,
    extraPadding: Int,
    onUserMoved: () -> Unit,
    follow: Boolean,
    modifier: Modifier = Modifier,
    zones: List<Zone> = emptyList(),
    routes: List<RouteInfo> = emptyList(),
    selectedRoute: Int = 0,
    navigating: Boolean = false,
    meBearing: Float? = null,
    meAccuracy: Float? = null,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The MapView is remembered so the same native view survives recomposition.
    // MapLibre.getInstance must run before the view is constructed, and onCreate(null) starts it
    // without saved state.
    val mapView = remember {
        MapLibre.getInstance(context.applicationContext)
        MapView(context).apply { onCreate(null) }
    }
    // Both stay null until the style callback finishes adding every source and layer; the effects
    // below key on them and return early while they are null.
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var styleRef by remember { mutableStateOf<Style?>(null) }

    // Güncel geri çağrıyı haritayı yeniden kurmadan yakala.
    val onUserMovedHolder = remember { arrayOf(onUserMoved) }
    // Reassigned on every recomposition, so the camera listener that is registered once always
    // calls the newest lambda without rebuilding the map.
    onUserMovedHolder[0] = onUserMoved

    // MapView yaşam döngüsü bağlı.
    DisposableEffect(lifecycle) {
        // Forwards host lifecycle events to the MapView, which needs these calls to start and
        // pause rendering and location of its surface.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        // addObserver also delivers the events up to the current state, so the map starts once.
        lifecycle.addObserver(observer)

        // Map setup runs asynchronously once the native map is ready, so nothing here can be
        // assumed to exist during the first composition.
        mapView.getMapAsync { map ->
            map.uiSettings.apply {
                isLogoEnabled = false
                isCompassEnabled = false
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }
            // Starts at zoom 12 on the default point; the follow effect moves the camera once a
            // position or target arrives.
            map.cameraPosition = CameraPosition.Builder().target(ADANA).zoom(12.0).build()

            // Calling the holder tells the caller the user panned the map; the caller is expected
            // to turn off follow, which makes the camera effect stop chasing the driver.
            map.addOnCameraMoveStartedListener { reason ->
                // Yalnızca dokunmatik kullanıcı kaydırmasını dinle (API/animasyon DEĞİL) ve takibi bırak.
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    onUserMovedHolder[0]()
                }
            }

            // Layers are drawn in the order they are added, so zones sit under routes, routes
            // under the dashed line, and the target and car markers stay on top.
            map.setStyle(Style.Builder().fromUri(STYLE_URL)) { style ->
                // OpenFreeMap'in POI katmanlarını gizle.
                style.layers.filter { it.id.startsWith("poi") }
                    .forEach { it.setProperties(PropertyFactory.visibility("none")) }
                // Kaynaklar + katmanlar (gruplar üst üste çizilir)
                style.addSource(GeoJsonSource("zones-src"))
                // The sources start empty; the effects fill them with setGeoJson once styleRef is
                // set.
                style.addSource(GeoJsonSource("routes-alt-src"))
                style.addSource(GeoJsonSource("route-main-src"))
                // İlçe sınırı dolgu karosu
                style.addImage("ilke-zone-hatch", zoneHatchBitmap())
                // (0) İlçe sınırları: desenli dolgu + kesikli kırmızı çizgi
                style.addLayer(FillLayer("zones-fill", "zones-src").withProperties(
                    PropertyFactory.fillPattern("ilke-zone-hatch"),
                    PropertyFactory.fillOpacity(0.95f),
                ))
                // (0a) İlçe çizgisinin beyaz dış çeperi — kırmızı sınırı daha net ayırsın
                style.addLayer(LineLayer("zones-line-casing", "zones-src").withProperties(
                    PropertyFactory.lineColor("#FFFFFF"),
                    PropertyFactory.lineWidth(5.5f),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ))
                style.addLayer(LineLayer("zones-line", "zones-src").withProperties(
                    PropertyFactory.lineColor("#991B1B"),
                    PropertyFactory.lineWidth(3.2f),
                    PropertyFactory.lineDasharray(arrayOf(2.2f, 1.8f)),
                    PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                ))
                // (1) Alternatif rotalar (gri)
                style.addLayer(LineLayer("routes-alt", "routes-alt-src").withProperties(
                    PropertyFactory.lineColor("#8A96A3"),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineOpacity(0.75f),
                ))
                // (2) Seçili ana rota — beyaz dış çeper + ilke-red üstte
                style.addLayer(LineLayer("route-casing", "route-main-src").withProperties(
                    PropertyFactory.lineColor("#FFFFFF"),
                    PropertyFactory.lineWidth(11f),
                ))
                // The casing is added first and is 11 px wide against the main line's 7 px, so a 2
                // px white border shows on each side of the selected route.
                style.addLayer(LineLayer("route-main", "route-main-src").withProperties(
                    PropertyFactory.lineColor("#7A0406"),
                    PropertyFactory.lineWidth(7f),
                ))
                // (3) Senin ↔ hedef düz kesikli çizgi — rota çizilince solar
                style.addSource(GeoJsonSource("line-src"))
                // (4) Hedef noktası
                style.addSource(GeoJsonSource("target-src"))
                // (5) Senin konumun
                style.addSource(GeoJsonSource("me-src"))

                // The straight dashed line between driver and target starts at opacity 0.7; the
                // routes effect sets it to 0 whenever a main route is drawn.
                style.addLayer(LineLayer("line", "line-src").withProperties(
                    PropertyFactory.lineColor("#4A0102"),
                    PropertyFactory.lineWidth(4f),
                    PropertyFactory.lineOpacity(0.7f),
                    PropertyFactory.lineDasharray(arrayOf(1.5f, 1.5f)),
                ))
                // targetColor is only read here when the style loads; later changes are applied by
                // the position effect, which resets the color on both target layers.
                style.addLayer(CircleLayer("target-halo", "target-src").withProperties(
                    PropertyFactory.circleRadius(22f),
                    PropertyFactory.circleColor(targetColor),
                    PropertyFactory.circleOpacity(0.18f),
                ))
                // The solid dot has half the halo's 22 px radius, so the faint halo shows as a
                // ring around it.
                style.addLayer(CircleLayer("target", "target-src").withProperties(
                    PropertyFactory.circleRadius(11f),
                    PropertyFactory.circleColor(targetColor),
                    PropertyFactory.circleStrokeColor("#FFFFFF"),
                    PropertyFactory.circleStrokeWidth(4f),
                ))
                // Konum halesi: sönük dolgu + ince kontur; yarıçap GPS doğruluğuna göre (metre→px) aşağıda güncellenir.
                style.addLayer(CircleLayer("me-halo", "me-src").withProperties(
                    PropertyFactory.circleRadius(30f),
                    PropertyFactory.circleColor("#7A0406"),
                    PropertyFactory.circleOpacity(0.14f),
                    PropertyFactory.circleStrokeColor("#7A0406"),
                    PropertyFactory.circleStrokeWidth(1.5f),
                    PropertyFactory.circleStrokeOpacity(0.35f),
                    PropertyFactory.circlePitchAlignment(Property.CIRCLE_PITCH_ALIGNMENT_MAP),
                ))
                // Top-down car icon rotates with the bearing property of the feature.
                // Rasterize the vector car drawable for MapLibre.
                ContextCompat.getDrawable(context, R.drawable.ic_car_top)?.let { vec ->
                    style.addImage("ilke-car", vec.toBitmap(168, 168))
                }
                // The icon rotation is read from each feature's "bearing" property, which the
                // position effect sets, and map alignment makes the car turn with the map rather
                // than the screen.
                style.addLayer(SymbolLayer("me", "me-src").withProperties(
                    PropertyFactory.iconImage("ilke-car"),
                    PropertyFactory.iconSize(0.80f),
                    PropertyFactory.iconRotate(Expression.get("bearing")),
                    PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                    PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                ))

                // Both are assigned last so the effects only run once every source and layer they
                // look up already exists.
                styleRef = style
                mapRef = map
            }
        }

        // Removes the observer and stops and destroys the MapView when the effect leaves or its
        // lifecycle key changes.
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Konum + hedef + (isteğe bağlı) doğruluk — me-halo yarıçapıyla takip
    LaunchedEffect(styleRef, me, target, targetColor, meBearing, meAccuracy) {
        // Runs again whenever the style becomes ready or any position, bearing, accuracy or color
        // input changes; it returns early until the style exists.
        val style = styleRef ?: return@LaunchedEffect
        (style.getSource("me-src") as? GeoJsonSource)?.setGeoJson(
            FeatureCollection.fromFeatures(
                listOfNotNull(me?.let { Feature.fromGeometry(Point.fromLngLat(it.longitude, it.latitude)) }
                    ?.apply { addNumberProperty("bearing", meBearing ?: 0f) })
            ).toJson()
        )
        (style.getSource("target-src") as? GeoJsonSource)?.setGeoJson(pointJson(target))
        // Düz kesikli çizgi: konum ↔ hedef
        val linePts = if (me != null && target != null) listOf(
            Feature.fromGeometry(LineString.fromLngLats(listOf(
                Point.fromLngLat(me.longitude, me.latitude),
                Point.fromLngLat(target.longitude, target.latitude),
            )))
        ) else emptyList()
        (style.getSource("line-src") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(linePts).toJson())

        // Accuracy defaults to 12 m and is clamped, so 3 m becomes 8 m and 400 m becomes 150 m. It
        // is divided by the constant times the cosine of the latitude to give the halo radius at
        // zoom 0, and 37° is used when there is no position.
        val accMeters = (meAccuracy ?: 12f).coerceIn(8f, 150f).toDouble()
        val latRad = Math.toRadians(me?.latitude ?: 37.0)
        var radiusPx = accMeters / (156543.03392 * cos(latRad))
        // Exponential base-2 interpolation doubles the radius at each zoom level. The circle
        // therefore keeps the same ground size as the user zooms, matching the factor 4194304 at
        // zoom 22.
        style.getLayer("me-halo")?.setProperties(
            PropertyFactory.circleRadius(
                Expression.interpolate(
                    Expression.exponential(2f),
                    Expression.zoom(),
                    Expression.stop(0, radiusPx),
                    // z22'de (radiusPx z0'da): radiusPx * 2^22 = radiusPx * 4194304
                    Expression.stop(22, radiusPx * 4194304)
                )
            ),
            PropertyFactory.circleOpacity(if (meAccuracy != null && meAccuracy > 30f) 0.20f else 0.14f),
        )
        // Hedef rengi değişince hedef katmanlarını güncelle
        style.getLayer("target")?.setProperties(PropertyFactory.circleColor(targetColor))
        style.getLayer("target-halo")?.setProperties(PropertyFactory.circleColor(targetColor))
    }

    // İlçeler + rota çizgileri — yalnızca listeler/seçim değişince güncelle (her recompose'da değil)
    LaunchedEffect(styleRef, zones, routes, selectedRoute) {
        // Keyed only on style, zones, routes and selection, so position updates do not rebuild
        // these polygons and lines.
        val style = styleRef ?: return@LaunchedEffect
        // Polygons with fewer than three points are dropped. Pairs hold latitude first and are
        // swapped to longitude and latitude, and appending the first point closes the ring as
        // GeoJSON polygons require.
        val zoneFeatures = zones.filter { it.polygon.size >= 3 }.map { z ->
            val closed = z.polygon + z.polygon.first() // poligonu kapat
            Feature.fromGeometry(
                Polygon.fromLngLats(listOf(closed.map { p -> Point.fromLngLat(p.second, p.first) }))
            )
        }
        (style.getSource("zones-src") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(zoneFeatures).toJson())
        // Rota çizgileri; ana rota varken düz kesikli çizgi opaklıkla gizlenir.
        val altFeatures = routes.filterIndexed { i, r -> i != selectedRoute && r.coords.size >= 2 }.map { lineFeature(it) }
        // A selected route with fewer than two points cannot form a line, so it counts as absent.
        val mainRoute = routes.getOrNull(selectedRoute)?.takeIf { it.coords.size >= 2 }
        val mainFeatures = mainRoute?.let { listOf(lineFeature(it)) } ?: emptyList()
        (style.getSource("routes-alt-src") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(altFeatures).toJson())
        (style.getSource("route-main-src") as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(mainFeatures).toJson())
        // With no main route the dashed straight line stays at 0.7 opacity as a fallback hint;
        // otherwise it is hidden at 0, not removed, so the position effect can keep updating its
        // geometry.
        style.getLayer("line")?.setProperties(PropertyFactory.lineOpacity(if (mainFeatures.isEmpty()) 0.7f else 0f))
    }

    // Takip / sığdırma — yalnızca pozisyon/takip/boşluklar değişince. Kullanıcı elle kaydırınca (follow=false)
    // kamera yalnızca düz/kuzeye alınır; tekrar takip açılınca en-güncel konumla yakınsar.
    LaunchedEffect(mapRef, me, target, bottomPadding, topPadding, extraPadding, follow, navigating, meBearing) {
        val map = mapRef ?: return@LaunchedEffect
        // With follow off, the camera never recenters; it only animates tilt and bearing back to
        // zero over 400 ms if either was changed.
        if (!follow) {
            if (map.cameraPosition.tilt > 0.0 || map.cameraPosition.bearing != 0.0) {
                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder(map.cameraPosition).tilt(0.0).bearing(0.0).build()
                    ), 400
                )
            }
            return@LaunchedEffect
        }
        // Navigation: follow the driver's location/heading with forward-biased camera framing.
        if (navigating && me != null) {
            // Üst boşluğa 200 eklenerek imleç ekranın alt kısmına itilir.
            CameraPosition.Builder().target(me).zoom(17.0)
                .tilt(if (Prefs.tilt3d) 50.0 else 0.0)
                .bearing((meBearing ?: 0f).toDouble())
                .padding(0.0, topPadding + 200.0, 0.0, bottomPadding.toDouble())
                .build()
                .let {
                    // Each new position starts a 900 ms animation, which replaces any one still
                    // running.
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(it), 900)
                }
            return@LaunchedEffect
        }
        // Geri dönülünce düz/kuzeye al
        if (map.cameraPosition.tilt > 0.0 || map.cameraPosition.bearing != 0.0) {
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder(map.cameraPosition).tilt(0.0).bearing(0.0).build()
                )
            )
        }
        // The positions must differ by more than 1e-5 degrees in latitude or longitude before
        // bounds are used. For example, 36.99140 against 36.99140 falls to the single-point
        // branch, because bounds around one point cannot be fitted.
        if (me != null && target != null && (
                abs(me.latitude - target.latitude) > 1e-5 ||
                abs(me.longitude - target.longitude) > 1e-5
            )
        ) {
            // The bounds keep a 60 px margin on every side, added on top of the caller's top and
            // bottom padding so overlaid panels do not hide either point.
            val bounds = LatLngBounds.Builder().include(me).include(target).build()
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds, 60,
                    topPadding + 60,
                    60,
                    bottomPadding + 60
                ), 600
            )
        } else {
            (target ?: me ?: return@LaunchedEffect).let { t ->
                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(t)
                            .zoom(if (map.cameraPosition.zoom < 13.0) 15.0 else map.cameraPosition.zoom)
                            .padding(
                                0.0,
                                topPadding.toDouble(),
                                0.0,
                                bottomPadding.toDouble()
                            )
                            .build()
                    ), 600
                )
            }
        }
    }

    // The factory returns the remembered view and no update block is given, because all map
    // changes flow through the effects above.
    AndroidView(factory = { mapView }, modifier = modifier)
}

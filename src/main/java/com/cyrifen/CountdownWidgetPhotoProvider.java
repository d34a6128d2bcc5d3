/*
 * Adds no code of its own; CountdownWidgetProvider's ACTION_UPDATE handling also refreshes this
 * provider's widgets.
 */
package com.cyrifen;

public class CountdownWidgetPhotoProvider extends CountdownWidgetProvider {

}

/*
 * Equality here is by reference, and only dia_plano can change after construction.
 */
package app.model

import android.content.res.TypedArray

class PlanDay(val checkBoxTitle: String?, val dayTitle: String?, val checkBoxId: String?,
              val cod_plano: String?, val plano_data: TypedArray?, var dia_plano: Int?) {
}

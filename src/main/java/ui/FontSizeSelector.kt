package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevio.bibleoffline_pt_ra.R

/** A slider for the text size (12 to 32 sp) with a sample text; every change is handed to onValueChange. */
@Composable
fun FontSizeSelector(fontSize: Float, onValueChange: (Float) -> Unit) {
    var size by remember { mutableFloatStateOf(fontSize) }
    Surface {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.font_size_sample), fontSize = size.sp)
            Slider(value = size, valueRange = 12f..32f, steps = 19, onValueChange = {
                size = it
                onValueChange(it)
            })
        }
    }
}

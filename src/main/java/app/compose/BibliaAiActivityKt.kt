/*
 * Renders a chat screen for the AI assistant. ChatbotUI holds the draft text and dialog flags and
 * places MessageInput in a Scaffold bottom bar above a MessageList that draws each ChatMessage
 * through MessageCard. Sending adds the message to ChatbotViewModel and writes a MessageDocument
 * to Firestore under the signed-in user's uid. A successful write lowers the shared
 * IntStateHolder.count for non-premium users; an effect saves that count and preloads a rewarded
 * ad once it reaches zero. At zero the next send opens QuestionLimitDialog, whose Yes shows the ad
 * and refills the count to doarpontos.
 */
package app.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import app.ai.ChatbotViewModel
import app.ai.AiHelperView
import app.ai.RewardedAdManager
import app.ai.BubbleShape
import app.ai.Side
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.ChatMessage
import com.pelnevio.bibleoffline_pt_ra.android.models.BibleAiModel.MessageDocument
import utils.BibleUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun ChatbotUI(
    viewModel: ChatbotViewModel,
    fontSize: Float,
    fontColor: Color,
    livros: Array<String>,
    mActivity: Activity,
    doarpontos: Int,
    isPremium: Boolean,
    colorIndex: Int,
) {
    // This is read again on every recomposition and handed to MessageList unchanged, so the order
    // of items comes entirely from ChatbotViewModel.
    val messages = viewModel.getMessages()

    // Holds the draft text; it is cleared after a send, which also re-runs the effect below that
    // hides the keyboard.
    var inputText by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current

    val db = FirebaseFirestore.getInstance()
    // If no user is signed in, the send branch below is skipped, so nothing is added or stored,
    // but the keyboard is still hidden.
    val user = FirebaseAuth.getInstance().currentUser

    val listState = rememberLazyListState()
    // Despite its name this flag shows no dialog: every tap on send sets it through onSendClicked,
    // and the effect inside the Scaffold consumes it to scroll and then resets it.
    var openAlertDialog by remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current
    // Controls whether QuestionLimitDialog is shown; only the limit check in onSend sets it and
    // both dialog buttons clear it.
    var openAlertDrawer by remember {
        mutableStateOf(false)
    }
    // The "totalai" key in these "Options" preferences receives the remaining question count each
    // time it changes.
    val sharedPref =
        context.getSharedPreferences("Options", Context.MODE_PRIVATE)

    // remember keeps one RewardedAdManager for the life of this composition, so an ad loaded by
    // the effect below is the same one showAd later uses; the state is never reassigned.
    val aiHelper by remember { mutableStateOf(RewardedAdManager(mActivity)) }
    // Runs on first composition, when the draft is empty, and again each time the draft becomes
    // empty after a send.
    LaunchedEffect(inputText) {
        if (inputText.isEmpty()) {
            keyboardController?.hide()
        }
    }
    // Persists the remaining question count and preloads an ad once it runs out
    LaunchedEffect(IntStateHolder.count) {
        // Keyed on the count, so it runs on entry and after every change. Example: count 1, a
        // write succeeds, count becomes 0, 0 is saved and a non-premium user gets an ad loaded.
        val editor = sharedPref.edit()
        editor.putInt("totalai", IntStateHolder.count)
        editor.apply()
        if (IntStateHolder.count <= 0) {
            Log.v("BibliaAiActivity", "Estou carregando o Banner")
            if (!isPremium)
                aiHelper.loadAd()
        }
    }
    Scaffold(
        bottomBar = {
            val maxLength = 60
            Column {
                // Edits longer than maxLength are dropped whole instead of trimmed: pasting 70
                // characters into an empty field leaves it empty.
                MessageInput(
                    text = inputText,
                    onTextChanged = {
                        if (it.length <= maxLength) {
                            inputText = it
                        }
                    },
                    onSend = { text ->
                        if (IntStateHolder.count <= 0 && !isPremium) {
                            openAlertDrawer = true
                        } else if (text.length in 1..maxLength && user != null) {
                            // Time of sending as hours and minutes in the device locale, such as
                            // "14:05", shown under the user's bubble.
                            val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault())
                                .format(Calendar.getInstance().time)
                            // inputText equals text here, because MessageInput calls onSend with
                            // the current field value.
                            val message = ChatMessage(inputText, true, MessageStatus.Sent, currentTime)
                            viewModel.addMessage(message)
                            inputText = ""
                            val messageDocument = MessageDocument(text)
                            val documentRef = db.collection("genesysai").document(user.uid)
                                .collection("mensagens").document()
                            Log.v("BibliaAiActivity", "Salvei a mensagem")
                            // The count is lowered only in the success listener, after the write
                            // completes; a failed write only logs and leaves the count as it was.
                            documentRef.set(messageDocument).addOnSuccessListener {
                                if (!isPremium) {
                                    // Changing the shared count re-runs the effect above that
                                    // saves it and may load an ad.
                                    IntStateHolder.count = IntStateHolder.count - 1
                                }
                                Log.d("BibliaAiActivity", "Salvei a mensagem")
                            }.addOnFailureListener { e ->
                                Log.w("BibliaAiActivity", "Error writing document", e)
                            }
                        }
                        keyboardController?.hide()
                    },
                    maxLength = maxLength,
                    keyboardController = keyboardController,
                    isPremium = isPremium,
                    onSendClicked = { openAlertDialog = true }
                )
            }
        }) { innerPadding ->
        // Scrolls back to the newest message after a send
        LaunchedEffect(openAlertDialog) {
            // The list uses reverseLayout, so item 0 sits at the bottom of the screen and
            // scrolling to it returns the view to that end.
            if (openAlertDialog) {
                listState.animateScrollToItem(0)
                openAlertDialog = false
            }
        }
        MessageList(
            messages, innerPadding, fontSize, fontColor, livros, listState, colorIndex
        )
        if (openAlertDrawer) {
            // Yes closes the dialog at once; the count is refilled to doarpontos only when
            // RewardedAdManager runs the callback passed to showAd.
            QuestionLimitDialog(
                onYesClicked = {
                    Log.d("BibliaAiActivity", "Cliquei Yes")
                    aiHelper.showAd(mActivity) { IntStateHolder.count = doarpontos }
                    openAlertDrawer = false
                }, onNoClicked = { openAlertDrawer = false }
            )
        }
    }
}

@Composable
fun MessageCard(
    message: ChatMessage, fontSize: Float, fontColor: Color, livros: Array<String>, colorIndex: Int
) {
    // The non-greedy group makes "<ref>A</ref> and <ref>B</ref>" yield two references, A and B,
    // rather than one match spanning both.
    val regex = "<ref>(.*?)</ref>".toRegex()
    val matches = regex.findAll(message.text)
    // This is a lazy sequence; it is turned into a list only when the button row below is built.
    val matchList = matches.map { it.groupValues[1] }
    val context = LocalContext.current
    // The tags and their contents are removed from the visible text, so "See <ref>X</ref>." is
    // shown as "See ." and X appears only as a button.
    var messageText = regex.replace(message.text, "")
    // An AI reply whose status is Error shows the localized error string instead of its own text.
    if (!message.isUser && message.deliveryStatus == MessageStatus.Error) {
        messageText = stringResource(R.string.ai_error)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 8.dp, top = 4.dp, end = 8.dp, bottom = 4.dp
            ), horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start
    ) {
        SelectionContainer {
            // An AI message still marked Sent is drawn as an animated dot and not as text, as a
            // placeholder while the reply is pending.
            if (!message.isUser && message.deliveryStatus == MessageStatus.Sent) AiHelperView().AnimatedDot(color = MaterialTheme.colorScheme.tertiary)
            else {
                val annotatedText = messageTextWithBold(messageText)
                // User text is white in both branches; AI text is black unless colorIndex is 1 or
                // 15, where it is white.
                val textColor = if (message.isUser) {
                    if (fontColor == Color.White) Color.White else Color.White
                } else if (colorIndex != 1 && colorIndex != 15) {
                    Color.Black
                } else {
                    Color.White
                }
                // A user bubble takes fontColor as its fill unless that colour is white, in which
                // case the theme primary is used.
                val bubbleColor = if (message.isUser) {
                    if (fontColor == Color.White) MaterialTheme.colorScheme.primary else fontColor
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
                Text(
                    text = annotatedText,
                    modifier = Modifier
                        .background(
                            bubbleColor,
                            BubbleShape(
                                8.dp, 8.dp, if (message.isUser) Side.END else Side.START
                            )
                        )
                        .padding(16.dp),
                    color = textColor,
                    fontSize = TextUnit(fontSize, TextUnitType.Sp),
                    fontWeight = FontWeight.Normal
                )
            }
        }
        // User messages get a footer with the send time and a status icon.
        if (message.isUser) {
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = message.deliveryTime,
                    modifier = Modifier.padding(end = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                Icon(
                    imageVector = when (message.deliveryStatus) {
                        MessageStatus.Sent -> Icons.Default.Done
                        MessageStatus.Delivered -> Icons.Default.DoneAll
                        MessageStatus.Read -> Icons.Filled.DoneAll
                        MessageStatus.Error -> Icons.Default.Done
                    },
                    contentDescription = "Delivery Status",
                    modifier = Modifier.size(16.dp),
                    tint = if (message.deliveryStatus == MessageStatus.Read) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        Color.Gray
                    }
                )
            }
        }
        // This applies to AI replies with a non-empty time; user messages show theirs beside the status icon.
        if (!message.isUser && message.deliveryTime.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = message.deliveryTime,
                color = Color.Gray,
                fontSize = 10.sp
            )
        }
        // Built for every message; when the text held no references the row has no items.
        LazyRow(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(matchList.toList()) { reference ->
                Button(
                    onClick = {
                        val lista = AiHelperView().splitReference(reference)
                        // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                        val intent = Intent(context, YourAppMainActivity::class.java)
                        intent.putExtra(
                            "livrow", BibleUtils.bookFromLink(lista[0])
                        )
                        intent.putExtra("capw", lista[1])
                        intent.putExtra("verw", lista[2])
                        context.startActivity(
                            intent
                        )
                        Log.d(
                            "BibliaAiActivity", "Clicked on reference: $reference"
                        )
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                ) {
                    // The label is built from the raw reference and the livros names; its colour
                    // is dark gray only when colorIndex is 15.
                    Text(
                        text = AiHelperView().formatReference(reference, livros),
                        color = if (colorIndex == 15) Color.DarkGray else MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}


/**
 * Holds no state of its own: the text comes in from ChatbotUI, and every change or send goes back
 * to it through the callbacks.
 */
@Composable
fun MessageInput(
    text: String,
    onTextChanged: (String) -> Unit,
    onSend: (String) -> Unit,
    maxLength: Int,
    keyboardController: SoftwareKeyboardController?,
    isPremium: Boolean,
    onSendClicked: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically, modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        // The keyboard's Done action only hides the keyboard; a message is sent only by the icon
        // button.
        OutlinedTextField(
            value = text, onValueChange = onTextChanged, placeholder = {
                Text("Digite aqui")
            }, keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done
            ), keyboardActions = KeyboardActions(onDone = {
                keyboardController?.hide()
            }), modifier = Modifier.weight(1f), supportingText = {
                Text(
                    text = "${text.length} / $maxLength",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End
                )
            }, shape = RoundedCornerShape(8.dp)
        )
        Column(modifier = Modifier.align(Alignment.CenterVertically)) {
            // Remaining questions for non-premium users
            if (!isPremium) {
                Box(
                    modifier = Modifier
                        .background(Color.Gray, RoundedCornerShape(8.dp))
                        .padding(8.dp)
                        .align(Alignment.CenterHorizontally)
                ) {
                    // Reads the shared IntStateHolder.count directly instead of taking it as a
                    // parameter.
                    Text(IntStateHolder.count.toString(), color = Color.Black)
                }
            }
            IconButton(
                onClick = {
                    onSend(text)
                    onSendClicked()
                }) {
                Icon(
                    imageVector = Icons.Default.Send,
                    contentDescription = null
                )
            }
        }
    }
}

/**
 * With reverseLayout the first message is placed at the bottom and the list starts scrolled there;
 * items have no keys, so cards are matched by position.
 */
@Composable
fun MessageList(
    messages: List<ChatMessage>,
    innerPadding: PaddingValues,
    fontSize: Float,
    fontColor: Color,
    livros: Array<String>,
    listState: LazyListState,
    colorIndex: Int
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(innerPadding),
        reverseLayout = true,
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(messages) { message ->
            MessageCard(
                message, fontSize, fontColor, livros, colorIndex
            )
        }
    }
}

@Composable
fun QuestionLimitDialog(
    onYesClicked: () -> Unit, onNoClicked: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onNoClicked, just like the No button.
    AlertDialog(
        onDismissRequest = onNoClicked, confirmButton = {
            Button(
                onClick = onYesClicked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White
                )
            ) {
                Text("Sim")
            }
        }, dismissButton = {
            Button(
                onClick = onNoClicked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White
                )
            ) {
                Text("Não")
            }
        }, title = {
            Text("Limite")
        }, text = {
            Text("Limite de perguntas")
        }
    )
}

/**
 * Turns each **text** span into bold and drops the asterisks. Example: for "a **b** c" the match
 * covers indices 2 to 6, so "a " is appended, then a bold "b", start becomes 7 and " c" is added
 * after the loop. A lone "**" with no closing pair stays as literal text.
 */
@Composable
fun messageTextWithBold(text: String): AnnotatedString {
    // Marks where the plain text after the previous match begins; each match moves it to the index
    // just past that match's closing asterisks.
    var start = 0
    return buildAnnotatedString {
        "\\*\\*(.*?)\\*\\*".toRegex().findAll(text).forEach { matchResult ->
            val boldText = matchResult.groupValues[1]
            append(text.substring(start, matchResult.range.first))
            pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            append(boldText)
            pop()
            start = matchResult.range.last + 1
        }
        // Append any remaining text after the last match
        append(text.substring(start))
    }
}

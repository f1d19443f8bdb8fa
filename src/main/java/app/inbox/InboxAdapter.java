/*
 * Shows inbox messages in a RecyclerView and reacts when a row is tapped. The adapter loads the
 * set of read message keys from the "Options" preferences under "inboxLida" and styles each row as
 * read or unread from that set at bind time. Each bind attaches a click listener that adds the
 * row's key, saves it, and then routes by message type. Verse messages store a book, chapter and
 * verse and open the main screen, email and webview messages open their localized link, and the
 * types in isDetailTarget open a detail screen. Row holders capture their default text colors
 * once, after applying the "modo" preference, and binding restores them for unread rows.
 */
package app.inbox;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import utils.BibleUtils;
import app.bible.ui.LetterIconDrawable;
import app.model.InboxMessage;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

    private Context context;

    /**
     * Backs getItemCount and binding by position; callers that change this list must notify the
     * adapter themselves.
     */
    public List<InboxMessage> messages;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * readKeys mirrors the stored set and readKeyList is a list copy of it that binding searches
     * with contains; the click handler rebuilds both after each save so they stay equal.
     */
    public Set<String> readKeys;
    public List<String> readKeyList;
    public SparseBooleanArray checkedPositions;

    /**
     * msg must be non-null or the constructor throws, and context must be non-null because the
     * backup manager and preferences are taken from it at once. Read keys are loaded here and not
     * again until a click.
     */
    public InboxAdapter(List<InboxMessage> msg, Context context) {
        if (msg == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.context = context;
        messages = msg;
        checkedPositions = new SparseBooleanArray();
        backupManager = new BackupManager(this.context);

        prefs = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        readKeys = this.prefs.getStringSet("inboxLida", new HashSet<>());
        readKeyList = new ArrayList(readKeys);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Chooses the pattern from a millisecond time: a moment today shows hour and minute, such as
     * 14:05, and any other day shows day and short month.
     */
    public String getDatePattern(long time) {
        String pattern = "dd MMM";
        if (DateUtils.isToday(time)) {
            pattern = "HH:mm";
        }
        return pattern;
    }

    /**
     * Looks up text by the default language code, forcing any code containing pt to pt, and falls
     * back to the en entry when that code is absent; a device in es with a map holding pt and en
     * gets the en text. Any exception, such as a null map, yields a single space, and a map
     * lacking both keys yields null.
     */
    public String pickLocalized(Map<String, String> msg) {
        try {
            String deflang = Locale.getDefault().getLanguage();
            if (deflang == null || deflang.contains("pt")) deflang = "pt";
            if (msg.containsKey(deflang))
                return msg.get(deflang);
            else
                return msg.get("en");
        } catch(Exception e) {
            return " ";
        }
    }

    /**
     * Takes whole seconds since 1970 and multiplies by 1000 for both the Date and the pattern
     * choice, then formats with the default locale; 86400 seconds becomes 86,400,000 ms, one day
     * after the epoch.
     */
    public String formatDate(long secondsSince1970) {

        Date date = new Date(secondsSince1970*1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat(getDatePattern(secondsSince1970*1000L)); // the format of your date
        return sdf.format(date);
    }


    /**
     * tipo must be non-null, since a switch on a null String throws. The verse, email and webview
     * types are not listed, so a click on one of those never also opens the detail screen.
     */
    protected boolean isDetailTarget(String tipo) {
    switch (tipo) {
        case "detail": // detalhes
        case "bookmark": // marcadores
        case "busca": // buscar
        case "hinario":
        case "temas":
        case "nivlivebuy": // comprar niv
        case "planos": // planos
        case "mapa": // mapa
        case "dicionario": // dicionario
        case "lang": // idioma
        case "land":
        case "options": // opcoes
        case "devocional":
        case "games":
        case "geochurch":
            return true;
        default:
            break;
        }
        return false;
    }


    // There are 3 methods we need to override.

    @Override
    public void onBindViewHolder(InboxViewHolder holder, int position) {



        // get the data based on position.


        final InboxMessage message = messages.get(position);

        holder.dateLabel.setText(this.formatDate(message.aatimep.intValue()));

        // Verse messages swap the fields: the title map fills the text label and the text map
        // fills the title label.
        if (message.tipo.contentEquals("versiculo")) {
            //versiculo
            holder.textLabel.setText(this.pickLocalized(message.titulo));
            holder.titleLabel.setText(this.pickLocalized(message.texto));
        } else {
            holder.textLabel.setText(this.pickLocalized(message.texto));
            holder.titleLabel.setText(this.pickLocalized(message.titulo));
        }

        String title = this.pickLocalized(message.titulo);
        // The first character of the localized title becomes the letter icon; a missing or empty
        // title uses a blank.
        String initial = (title == null || title.isEmpty()) ? " " : title.substring(0, 1);

        // The letter icon is tinted with the theme accent color.
        holder.iconImage.setImageDrawable(new LetterIconDrawable(initial, BibleUtils.getColorFromAttr(context, R.attr.colorAccent)));


        String itemText = this.pickLocalized(message.texto);



        // Both branches set every color and typeface because holders are recycled, so a row last
        // bound as read must be reset when reused for an unread message. Unread rows get the
        // colors the holder captured at creation and a bold title.
        boolean lida = (readKeyList.contains(message.key));
        if (!lida) {
            holder.textLabel.setTextColor(holder.textColors);
            holder.titleLabel.setTextColor(holder.titleColors);
            holder.textLabel.setTypeface(holder.textLabel.getTypeface(), Typeface.NORMAL);
            holder.dateLabel.setTypeface(holder.dateLabel.getTypeface(), Typeface.NORMAL);
            holder.dateLabel.setTextColor(BibleUtils.getColorFromAttr(context, R.attr.colorAccent));
            holder.titleLabel.setTypeface(holder.titleLabel.getTypeface(), Typeface.BOLD);
        } else {
            holder.textLabel.setTextColor(Color.parseColor("#4a4949"));
            holder.dateLabel.setTextColor(Color.parseColor("#898787"));
            holder.titleLabel.setTextColor(Color.parseColor("#4a4949"));
            holder.textLabel.setTypeface(holder.textLabel.getTypeface(), Typeface.NORMAL);
            holder.dateLabel.setTypeface(holder.dateLabel.getTypeface(), Typeface.NORMAL);
            // Typeface.create builds a non-bold face; passing NORMAL to setTypeface with a face
            // that is already bold would leave the title bold.
            holder.titleLabel.setTypeface(Typeface.create(holder.titleLabel.getTypeface(), Typeface.NORMAL));
        }


        // implement setOnClickListener event on item view.
        holder.setListener(new InboxViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos, boolean isLongClick) {

//adiciona chave em shared preferences na lida
                readKeys = new HashSet<>(readKeys);
                // readKeys was copied just above, so this add changes a new set rather than the
                // one getStringSet returned, which callers must not modify. After the synchronous
                // commit both set and list are reloaded from preferences; the row's styling
                // changes only on its next bind.
                readKeys.add(message.key);
                readKeyList.add(message.key);
                prefsEditor.putStringSet("inboxLida", readKeys);
                prefsEditor.commit();
                readKeys = prefs.getStringSet("inboxLida", new HashSet<String>());
                readKeyList = new ArrayList<>(readKeys);

                if (message.tipo.contentEquals("versiculo")) {
                    //
                    //backup transferir dados escolhidos


                    prefsEditor.putString("livro", message.alivro);
                    // Book, chapter and verse go under livro, cap and ver in the same preferences,
                    // since the intent started below carries no extras.
                    prefsEditor.putInt("cap", message.acap);
                    prefsEditor.putInt("ver", message.aver);
                    prefsEditor.commit(); // Very important line to save the data




                    // Asks the backup service to schedule a backup, because the preferences just
                    // changed.
                    backupManager.dataChanged();


                    // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                    Intent intent1 = new Intent(context, YourAppMainActivity.class);

                    // NEW_TASK is required when the context starting the activity is not an
                    // Activity.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }

                // Links on the app's own host go to the main screen as intent data; other URLs go
                // through BibleUtils.openLink. Any exception is swallowed so a bad link cannot
                // crash the click.
                if (message.tipo.contentEquals("email") || message.tipo.contentEquals("webview")) {
                    try {
                        String url = pickLocalized(message.link);
                        String tit = pickLocalized(message.titulo);
                        if (url != null && context != null) {
                            if (url.contains("links.app.example")) {

                                // Both menu layouts ("escolheumenu") open YourAppMainActivity.
                                Intent intent1 = new Intent(context, YourAppMainActivity.class);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent1.setData(Uri.parse(url));
                                context.startActivity(intent1);
                            } else {
                                BibleUtils.openLink(context, pickLocalized(message.link), pickLocalized(message.titulo));
                            }
                        }
                    } catch (Exception e) {

                    }

                }

                // Any type in isDetailTarget opens the detail screen with the localized title and
                // text and the raw type; CLEAR_TOP reuses a running detail screen by closing those
                // above it. A type matched by none of the three branches is only marked read.
                if (isDetailTarget(message.tipo)) {
                    // Start details activity


                    Intent intent = new Intent(context,
                            InboxDetailActivity.class);
                    intent.putExtra("titulo", pickLocalized(message.titulo));
                    intent.putExtra("conteudo", pickLocalized(message.texto));
                    intent.putExtra("tipo", message.tipo);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        });
    }

    // This method returns our layout
    @Override
    public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself; the parent still
        // supplies layout parameters.
        View v = layoutInflater.inflate(R.layout.card_inbox, parent, false);
        return new InboxViewHolder(v);
    }

    // Static inner class to initialize the views of rows


    public static final class InboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView dateLabel;
        public ImageView iconImage;
        public TextView textLabel;
        public TextView titleLabel;
        private ItemClickListener listener;
        private SharedPreferences prefs;
        /**
         * Read from modo once per holder; the value 1 selects white label text.
         */
        int mode;
        ColorStateList textColors;
        ColorStateList titleColors;

        public InboxViewHolder(View itemView) {
            super(itemView);
            dateLabel = (TextView) itemView.findViewById(R.id.dataLabel);
            iconImage = (ImageView) itemView.findViewById(R.id.iconImage);
            textLabel = (TextView) itemView.findViewById(R.id.textoLabel);
            titleLabel = (TextView) itemView.findViewById(R.id.tituloLabel);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            prefs = itemView.getContext().getSharedPreferences(
                    "Options", Context.MODE_PRIVATE);
            mode = prefs.getInt("modo", 0);

            if (mode == 1) {
                textLabel.setTextColor(Color.WHITE);
                titleLabel.setTextColor(Color.WHITE);
                dateLabel.setTextColor(BibleUtils.getColorFromAttr(itemView.getContext(), R.attr.colorAccent));
            } else {
                dateLabel.setTextColor( ContextCompat.getColor(itemView.getContext(), R.color.light_grey_900));
            }
            // Captured after the mode colors are applied, so binding restores the mode's default
            // colors for unread rows.
            textColors = textLabel.getTextColors();
            titleColors = titleLabel.getTextColors();

        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // The listener is set on every bind, so a click before the first bind would throw; the
            // position is read from the holder at click time.
            listener.onItemClick(v, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press; the adapter's handler ignores pos and
            // isLongClick, so a long press acts like a tap.
            listener.onItemClick(v, getPosition(), true);
            return true;
        }

        public interface ItemClickListener {
            void onItemClick(View v, int pos, boolean isLongClick);
        }

    }

}

package app.model;

import android.graphics.Typeface;
import android.text.Spanned;
import android.widget.LinearLayout;

/**
 * This class holds the display state for a verse row. It keeps object references such as a
 * Typeface, a LinearLayout and Spanned text next to plain values.
 */
public class VerseItem {

    public String capitulo;
    public String versiculo;
    public String livro;
    public String texto;

    public Float fonte;
    public String rver;
    public String textoadd;

    public Typeface tyfontes;
    public Integer modo;
    public String cores;
    public String anotacoes;
    public String titulo;
    public int audiobar;

    public Boolean copyright;
    public Boolean readchapter;

    public Integer cap;
    public String linguaBan;
    public String readkey;
    public String readtotalkey;
    public Boolean read;

    public Boolean nvt;

    public String noti;
    public String note;
    public Integer notc;
    public int visibilidade;

    public LinearLayout tup;

    public boolean personagens;
    public boolean ofertas;
    public boolean estudos;

    public String aponote;

    /**
     * The constructor takes publicidade and audiocopy as primitive booleans, so through it these
     * two fields are never null.
     */
    public Boolean publicidade;
    public Boolean audiocopy;

    public int corAccent;

    /**
     * getBookmarkBack and getTextColor are int fields, not methods.
     */
    public int getBookmarkBack;
    public Spanned textoHTML;
    public Spanned notiHTML;
    public int getTextColor;

    public boolean reels;

    public VerseItem() {
    }

    public VerseItem(String versiculo, String capitulo, String livro, String texto, String rver, String textoadd, Float fonte, Typeface tyfontes, Integer modo, String cores, String anotacoes, String titulo, Boolean copyright, Boolean readchapter, Integer cap, String linguaBan, String readkey, String readtotalkey, Boolean read, Boolean nvt, String noti, String note, Integer notc, int visibilidade, int audiobar, LinearLayout tup, boolean personagens, boolean ofertas, boolean estudos, String aponote, boolean publicidade, boolean audiocopy, int corAccent, int getBookmarkBack, int getTextColor, Spanned textoHTML, Spanned notiHTML, boolean reels) {
        this.capitulo = capitulo;
        this.versiculo = versiculo;
        this.livro = livro;
        this.texto = texto;
        this.rver = rver;
        this.textoadd = textoadd;
        this.fonte = fonte;
        this.tyfontes = tyfontes;
        this.modo = modo;
        this.cores = cores;
        this.anotacoes = anotacoes;
        this.titulo = titulo;
        this.copyright = copyright;
        this.readchapter = readchapter;
        this.cap = cap;
        this.linguaBan = linguaBan;
        this.readkey = readkey;
        this.readtotalkey = readtotalkey;
        this.read = read;
        this.nvt = nvt;
        this.noti = noti;
        this.note = note;
        this.notc = notc;
        this.visibilidade = visibilidade;
        this.audiobar = audiobar;
        this.tup = tup;
        this.personagens = personagens;
        this.ofertas = ofertas;
        this.estudos = estudos;
        this.aponote = aponote;
        this.publicidade = publicidade;
        this.audiocopy = audiocopy;
        this.corAccent = corAccent;
        this.getBookmarkBack = getBookmarkBack;
        this.getTextColor = getTextColor;
        this.textoHTML = textoHTML;
        this.notiHTML = notiHTML;
        this.reels = reels;
    }
}

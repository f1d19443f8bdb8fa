#!/usr/bin/env python3
"""Builds the data files that the app opens from src/main/assets.

  bible_pt_ra.jpg   gzip of an SQLite file (app.db.BibleDatabaseHelper gunzips it into
                    databases/bible_pt_ra.jpg): tables bible, introducao, prefacio, dicionario
                    and the hymnals cc, hc, nc, hcc, ccb, adv.
  apostolica.split  gzip of an SQLite file with the same bible table (ApostolicaDatabaseHelper) and the
                    edition's book introductions, introducao (IntroCapituloAPOActivity).
  introducao/PT/43N.xml  a book introduction (IntroducaoGeralActivity): author, date, summary, sources,
                    curiosities and passages (titulo, cap, ver).
  libcompatv3.jar   gzip of UTF-8 text, section titles "livro@capitulo@versiculo@titulo[@subtitulo]";
                    the readers (CompactV3, AssetLineReader) skip the first line.

Bible text: João Ferreira de Almeida, Revista e Corrigida (1911 edition, public domain),
a few chapters only. Titles, introductions, dictionary and hymns are own plain text.
Run: python3 tools/make_data.py   (python3 standard library only)
"""
import gzip
import os
import sqlite3
import tempfile
from pathlib import Path

ASSETS = Path(__file__).resolve().parent.parent / "src" / "main" / "assets"

# (livro, capitulo, [verses from 1]); livro codes run "01O".."39O", "40N".."66N".
BIBLE = [
    ("01O", 1, [
        "No princípio, criou Deus os céus e a terra.",
        "E a terra era sem forma e vazia; e havia trevas sobre a face do abismo; e o Espírito de Deus se movia sobre a face das águas.",
        "E disse Deus: Haja luz. E houve luz.",
        "E viu Deus que era boa a luz; e fez Deus separação entre a luz e as trevas.",
        "E Deus chamou à luz Dia; e às trevas chamou Noite. E foi a tarde e a manhã: o dia primeiro.",
        "E disse Deus: Haja uma expansão no meio das águas, e haja separação entre águas e águas.",
        "E fez Deus a expansão e fez separação entre as águas que estavam debaixo da expansão e as águas que estavam sobre a expansão. E assim foi.",
        "E chamou Deus à expansão Céus; e foi a tarde e a manhã: o dia segundo.",
        "E disse Deus: Ajuntem-se as águas debaixo dos céus num lugar; e apareça a porção seca. E assim foi.",
        "E chamou Deus à porção seca Terra; e ao ajuntamento das águas chamou Mares. E viu Deus que era bom.",
    ]),
    ("19O", 23, [
        "O Senhor é o meu pastor; nada me faltará.",
        "Deitar-me faz em verdes pastos, guia-me mansamente a águas tranquilas.",
        "Refrigera a minha alma; guia-me pelas veredas da justiça, por amor do seu nome.",
        "Ainda que eu andasse pelo vale da sombra da morte, não temeria mal algum, porque tu estás comigo; a tua vara e o teu cajado me consolam.",
        "Preparas uma mesa perante mim na presença dos meus inimigos, unges a minha cabeça com óleo, o meu cálice transborda.",
        "Certamente que a bondade e a misericórdia me seguirão todos os dias da minha vida, e habitarei na casa do Senhor por longos dias.",
    ]),
    ("43N", 3, [
        "E havia entre os fariseus um homem chamado Nicodemos, príncipe dos judeus.",
        "Este foi ter de noite com Jesus e disse-lhe: Rabi, bem sabemos que és mestre vindo de Deus, porque ninguém pode fazer estes sinais que tu fazes, se Deus não for com ele.",
        "Jesus respondeu e disse-lhe: Na verdade, na verdade te digo que aquele que não nascer de novo não pode ver o Reino de Deus.",
        "Disse-lhe Nicodemos: Como pode um homem nascer, sendo velho? Porventura, pode tornar a entrar no ventre de sua mãe e nascer?",
        "Jesus respondeu: Na verdade, na verdade te digo que aquele que não nascer da água e do Espírito não pode entrar no Reino de Deus.",
        "O que é nascido da carne é carne, e o que é nascido do Espírito é espírito.",
        "Não te maravilhes de te ter dito: Necessário vos é nascer de novo.",
        "O vento assopra onde quer, e ouves a sua voz, mas não sabes donde vem, nem para onde vai; assim é todo aquele que é nascido do Espírito.",
        "Nicodemos respondeu e disse-lhe: Como pode ser isso?",
        "Jesus respondeu e disse-lhe: Tu és mestre de Israel e não sabes isso?",
        "Na verdade, na verdade te digo que nós dizemos o que sabemos e testificamos o que vimos, e não aceitais o nosso testemunho.",
        "Se vos falei de coisas terrestres, e não crestes, como crereis, se vos falar das celestiais?",
        "Ora, ninguém subiu ao céu, senão o que desceu do céu, o Filho do Homem, que está no céu.",
        "E, como Moisés levantou a serpente no deserto, assim importa que o Filho do Homem seja levantado,",
        "para que todo aquele que nele crê não pereça, mas tenha a vida eterna.",
        "Porque Deus amou o mundo de tal maneira que deu o seu Filho unigênito, para que todo aquele que nele crê não pereça, mas tenha a vida eterna.",
        "Porque Deus enviou o seu Filho ao mundo não para que condenasse o mundo, mas para que o mundo fosse salvo por ele.",
    ]),
    ("50N", 1, ["Paulo e Timóteo, servos de Jesus Cristo, a todos os santos em Cristo Jesus que estão em Filipos, com os bispos e diáconos:"]),
    ("50N", 2, ["Portanto, se há algum conforto em Cristo, se alguma consolação de amor, se alguma comunhão no Espírito, se alguns entranháveis afetos e compaixões,"]),
    ("50N", 3, ["Resta, irmãos meus, que vos regozijeis no Senhor. Não me aborreço de escrever-vos as mesmas coisas, e é segurança para vós."]),
    ("50N", 4, [
        "Portanto, meus amados e mui queridos irmãos, minha alegria e coroa, estai assim firmes no Senhor, amados.",
        "Rogo a Evódia e rogo a Síntique que sintam o mesmo no Senhor.",
        "E peço-te também a ti, meu verdadeiro companheiro, que ajudes essas mulheres que trabalharam comigo no evangelho, e com Clemente, e com os outros cooperadores, cujos nomes estão no livro da vida.",
        "Regozijai-vos, sempre, no Senhor; outra vez digo: regozijai-vos.",
        "Seja a vossa equidade notória a todos os homens. Perto está o Senhor.",
        "Não estejais inquietos por coisa alguma; antes, as vossas petições sejam em tudo conhecidas diante de Deus, pela oração e súplicas, com ação de graças.",
        "E a paz de Deus, que excede todo o entendimento, guardará o vosso coração e os vossos sentimentos em Cristo Jesus.",
        "Quanto ao mais, irmãos, tudo o que é verdadeiro, tudo o que é honesto, tudo o que é justo, tudo o que é puro, tudo o que é amável, tudo o que é de boa fama, se há alguma virtude, e se há algum louvor, nisso pensai.",
        "O que também aprendestes, e recebestes, e ouvistes, e vistes em mim, isso fazei; e o Deus de paz será convosco.",
        "Ora, muito me regozijo no Senhor por, finalmente, reviver a vossa lembrança de mim; pois já vos tínheis lembrado, mas não tínheis tido oportunidade.",
        "Não digo isto como por necessidade, porque já aprendi a contentar-me com o que tenho.",
        "Sei estar abatido e sei também ter abundância; em toda a maneira e em todas as coisas, estou instruído, tanto a ter fartura como a ter fome, tanto a ter abundância como a padecer necessidade.",
        "Posso todas as coisas naquele que me fortalece.",
    ]),
    ("57N", 1, [
        "Paulo, prisioneiro de Jesus Cristo, e o irmão Timóteo, ao amado Filemom, nosso cooperador,",
        "e à nossa amada Áfia, e a Arquipo, nosso camarada, e à igreja que está em tua casa:",
        "Graça a vós e paz, da parte de Deus, nosso Pai, e da do Senhor Jesus Cristo.",
        "Graças dou ao meu Deus, lembrando-me sempre de ti nas minhas orações,",
        "ouvindo o teu amor e a fé que tens para com o Senhor Jesus Cristo e para com todos os santos;",
        "para que a comunicação da tua fé seja eficaz no conhecimento de todo o bem que em vós há por Cristo Jesus.",
        "Porque tive grande gozo e consolação do teu amor, porque por ti, ó irmão, as entranhas dos santos foram recreadas.",
    ]),
    ("58N", 1, [
        "Havendo Deus, antigamente, falado, muitas vezes e de muitas maneiras, aos pais, pelos profetas, a nós falou-nos, nestes últimos dias, pelo Filho,",
        "a quem constituiu herdeiro de tudo, por quem fez também o mundo.",
        "O qual, sendo o resplendor da sua glória, e a expressa imagem da sua pessoa, e sustentando todas as coisas pela palavra do seu poder, havendo feito por si mesmo a purificação dos nossos pecados, assentou-se à destra da Majestade, nas alturas,",
    ]),
]

# Section titles (own text): livro, capitulo, versiculo, titulo[, subtitulo]
TITLES = [
    ("01O", 1, 1, "A criação"),
    ("19O", 23, 1, "O bom Pastor", "Salmo de Davi"),
    ("43N", 3, 1, "Jesus e Nicodemos"),
    ("43N", 3, 16, "O amor de Deus"),
    ("50N", 4, 1, "Exortações"),
    ("50N", 4, 10, "A gratidão de Paulo"),
    ("57N", 1, 1, "Saudação"),
    ("57N", 1, 4, "Ação de graças"),
    ("58N", 1, 1, "Deus falou pelo Filho"),
]

INTRODUCAO = [("43N", "<b>João</b><br>O quarto evangelho conta os sinais de Jesus e as suas conversas, "
                      "como a que teve de noite com Nicodemos.")]
# Book introductions (own text) read by IntroducaoGeralActivity: assets introducao/<PT|EN|ES>/<livro>.xml
INTRODUCAO_XML = {("PT", "43N"): """<?xml version="1.0" encoding="utf-8"?>
<introducao>
    <autor>João, filho de Zebedeu</autor>
    <data>Cerca de 90 d.C.</data>
    <pchave>Crer, vida, luz</pchave>
    <personagens>Jesus, Nicodemos, João Batista</personagens>
    <resumo>O evangelho conta os sinais de Jesus para que o leitor creia e tenha vida.</resumo>
    <fontes>
        <item>Testemunho do discípulo amado</item>
        <item>Tradição das igrejas da Ásia</item>
    </fontes>
    <curiosidades>
        <item>Só João narra a conversa com Nicodemos.</item>
    </curiosidades>
    <pontos>
        <ponto><titulo>Jesus e Nicodemos</titulo><cap>3</cap><ver>1</ver></ponto>
        <ponto><titulo>O amor de Deus</titulo><cap>3</cap><ver>16</ver></ponto>
    </pontos>
</introducao>
"""}
INTRODUCAO_APO = [("43N", "<b>João</b><br>Introdução da edição apostólica: os capítulos de João mostram "
                          "Jesus como a Palavra que se fez carne; no capítulo 3, o novo nascimento.")]
PREFACIO = ["<b>Prefácio</b><br>Esta edição traz alguns capítulos para leitura no aplicativo."]

# termo, descricao (the reference at the end is what the dictionary screens open)
DICIONARIO = [
    ("Abismo", "As águas profundas do começo, cobertas de trevas. Veja Gênesis 1:2."),
    ("Cajado", "Bordão do pastor, usado para guiar e defender o rebanho. Veja Salmos 23:4."),
    ("Nicodemos", "Fariseu e príncipe dos judeus que foi ter com Jesus de noite. Veja João 3:1."),
    ("Rabi", "Título de respeito dado a um mestre. Veja João 3:2."),
]

# Hymns (own text): id, titulo, texto; every hymnal table gets these rows.
HYMNS = [
    (1, "Louvor da manhã", "Ao nascer do novo dia\ncantamos ao Senhor;\nnos céus e sobre a terra\nse vê o seu amor."),
    (2, "O bom Pastor", "O meu Pastor me guia\npor verdes prados e águas mansas;\nnão temo o vale escuro,\nque ele vai comigo."),
    (3, "Paz de Deus", "A paz de Deus nos guarde\nno coração e no pensar;\nem tudo, com ação de graças,\nvamos a ele orar."),
]
HYMNALS = ["cc", "hc", "nc", "hcc", "ccb", "adv"]


def build_db(path, with_extras, introducao):
    db = sqlite3.connect(path)
    db.executescript("""
        CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('pt_BR');
        CREATE TABLE bible (_id INTEGER PRIMARY KEY, livro TEXT, capitulo INTEGER,
                            versiculo INTEGER, texto TEXT);
    """)
    for livro, capitulo, verses in BIBLE:
        db.executemany("INSERT INTO bible (livro, capitulo, versiculo, texto) VALUES (?, ?, ?, ?)",
                       [(livro, capitulo, n, t) for n, t in enumerate(verses, 1)])
    db.execute("CREATE TABLE introducao (livro TEXT, texto TEXT)")
    db.executemany("INSERT INTO introducao VALUES (?, ?)", introducao)
    if with_extras:
        db.execute("CREATE TABLE prefacio (texto TEXT)")
        db.executemany("INSERT INTO prefacio VALUES (?)", [(t,) for t in PREFACIO])
        db.execute("CREATE TABLE dicionario (termo TEXT, descricao TEXT)")
        db.executemany("INSERT INTO dicionario VALUES (?, ?)", DICIONARIO)
        for table in HYMNALS:
            db.execute(f"CREATE TABLE {table} (id INTEGER PRIMARY KEY, titulo TEXT, texto TEXT)")
            db.executemany(f"INSERT INTO {table} VALUES (?, ?, ?)", HYMNS)
    db.execute("PRAGMA user_version = 1")  # the helpers are SQLiteOpenHelper version 1
    db.commit()
    db.close()


def write_gz(name, data):
    out = ASSETS / name
    with open(out, "wb") as f, gzip.GzipFile(fileobj=f, mode="wb", mtime=0, filename="") as gz:
        gz.write(data)
    print(f"{out} {out.stat().st_size} bytes")


def main():
    ASSETS.mkdir(parents=True, exist_ok=True)
    for name, extras, introducao in [("bible_pt_ra.jpg", True, INTRODUCAO), ("apostolica.split", False, INTRODUCAO_APO)]:
        with tempfile.TemporaryDirectory() as tmp:
            path = os.path.join(tmp, "db.sqlite")
            build_db(path, extras, introducao)
            write_gz(name, Path(path).read_bytes())
    lines = ["livro@capitulo@versiculo@titulo@subtitulo"]  # first line: skipped by the readers
    lines += ["@".join(str(x) for x in t) for t in TITLES]
    write_gz("libcompatv3.jar", ("\n".join(lines) + "\n").encode("utf-8"))
    for (lang, livro), xml in INTRODUCAO_XML.items():
        out = ASSETS / "introducao" / lang / f"{livro}.xml"
        out.parent.mkdir(parents=True, exist_ok=True)
        out.write_text(xml, encoding="utf-8")
        print(f"{out} {out.stat().st_size} bytes")


if __name__ == "__main__":
    main()

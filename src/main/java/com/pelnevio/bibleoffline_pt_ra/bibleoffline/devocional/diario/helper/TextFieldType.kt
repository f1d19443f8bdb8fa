package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

/** The texts of a devotional: daily reading (LD) and guided prayer (OG), each a title and a text. */
enum class TextFieldType { LD_TITLE, LD_TEXTO, OG_TITLE, OG_TEXTO }

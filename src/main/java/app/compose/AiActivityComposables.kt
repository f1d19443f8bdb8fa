package app.compose

import a1.c_2
import d0.i0_2
import q0.t_2
import q0.x0_2
import q0.x_2
import s0.l_2
import s0.o_2

/**
 * Each property is built once, on first access to this object, and then shared. A failed cast
 * below would throw ClassCastException at that point.
 */
object AiActivityComposables {
    /**
     * Three-argument lambda whose first argument is ignored. The skip test masks changed with 0x51
     * (bits 0, 4 and 6) and needs exactly 16, so 16 can skip but 17 cannot.
     */
    val okButtonLabel: Function3<i0_2, l_2, Int, Unit> =
        c_2.c(
            -118083504,
            false,
            { _: i0_2, composer: l_2, changed: Int ->
                if ((changed and 0x51) == 16 && composer.i()) {
                    // Skips the body only when the mask test holds and composer.i() is true;
                    // otherwise the label is emitted again.
                    composer.H()
                } else {
                    // o_2.U and o_2.T sit behind the same o_2.I() check, so they run together or
                    // not at all; keep both guards in step.
                    if (o_2.I()) {
                        // This key repeats the one given to c_2.c above; change both together.
                        o_2.U(
                            -118083504,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-1.<anonymous> (BibliaAiActivity.kt:279)",
                        )
                    }
                    // android.R.string.ok is a platform resource, so its wording follows the
                    // device locale, not the app's strings.
                    x0_2.b(
                        b2.c_2.a(android.R.string.ok, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function3<i0_2, l_2, Int, Unit>

    /**
     * Same shape as okButtonLabel with its own key; only the resource differs.
     */
    val cancelButtonLabel: Function3<i0_2, l_2, Int, Unit> =
        c_2.c(
            -1041250930,
            false,
            { _: i0_2, composer: l_2, changed: Int ->
                if ((changed and 0x51) == 16 && composer.i()) {
                    composer.H()
                } else {
                    if (o_2.I()) {
                        o_2.U(
                            -1041250930,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-2.<anonymous> (BibliaAiActivity.kt:285)",
                        )
                    }
                    x0_2.b(
                        b2.c_2.a(android.R.string.cancel, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function3<i0_2, l_2, Int, Unit>

    /**
     * Two-argument lambda. The skip test masks changed with 0xb (bits 0, 1 and 3) and needs
     * exactly 2, so 2 can skip but 3 cannot.
     */
    val questionTitle: Function2<l_2, Int, Unit> =
        c_2.c(
            -1287630660,
            false,
            { composer: l_2, changed: Int ->
                if ((changed and 0xb) == 2 && composer.i()) {
                    composer.H()
                } else {
                    if (o_2.I()) {
                        o_2.U(
                            -1287630660,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-3.<anonymous> (BibliaAiActivity.kt:275)",
                        )
                    }
                    // Unlike the button labels, this text comes from the app's own
                    // ai_question_title resource and its translations.
                    x0_2.b(
                        b2.c_2.a(com.pelnevio.bibleoffline_pt_ra.R.string.ai_question_title, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function2<l_2, Int, Unit>

    /**
     * Same body as questionTitle; only the key and the resource differ.
     */
    val questionMessage: Function2<l_2, Int, Unit> =
        c_2.c(
            398269275,
            false,
            { composer: l_2, changed: Int ->
                if ((changed and 0xb) == 2 && composer.i()) {
                    composer.H()
                } else {
                    if (o_2.I()) {
                        o_2.U(
                            398269275,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-4.<anonymous> (BibliaAiActivity.kt:276)",
                        )
                    }
                    x0_2.b(
                        b2.c_2.a(com.pelnevio.bibleoffline_pt_ra.R.string.ai_question_msg, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function2<l_2, Int, Unit>

    val messageLabel: Function2<l_2, Int, Unit> =
        c_2.c(
            -1751731593,
            false,
            { composer: l_2, changed: Int ->
                if ((changed and 0xb) == 2 && composer.i()) {
                    composer.H()
                } else {
                    if (o_2.I()) {
                        o_2.U(
                            -1751731593,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-5.<anonymous> (BibliaAiActivity.kt:311)",
                        )
                    }
                    x0_2.b(
                        b2.c_2.a(com.pelnevio.bibleoffline_pt_ra.R.string.ai_mensagem, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function2<l_2, Int, Unit>

    val sendIcon: Function2<l_2, Int, Unit> =
        c_2.c(
            -963170273,
            false,
            { composer: l_2, changed: Int ->
                if ((changed and 0xb) == 2 && composer.i()) {
                    composer.H()
                } else {
                    if (o_2.I()) {
                        o_2.U(
                            -963170273,
                            changed,
                            -1,
                            "com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai.ComposableSingletons\$BibliaAiActivityKt.lambda-6.<anonymous> (BibliaAiActivity.kt:342)",
                        )
                    }
                    // "Send" is a fixed literal, not a resource, so it stays the same in every
                    // locale.
                    t_2.b(
                        n0.a_2.a(m0.a_2.a),
                        "Send",
                        null,
                        x_2.a.a(composer, x_2.b or 0).L(),
                        composer,
                        48,
                        4,
                    )

                    if (o_2.I()) o_2.T()
                }
            },
        ) as Function2<l_2, Int, Unit>
}

package app.ai

/* -- Lado de onde sai a cauda do balão -- */
enum class Side { TOP, START, END, BOTTOM }

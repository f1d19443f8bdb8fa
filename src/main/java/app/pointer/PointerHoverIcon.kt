/*
 * Declares the hover icon type and holds four shared icon instances created through PointerIcons.
 */
package app.pointer

interface PointerHoverIcon 
{
	companion object
	{
		val arrowIcon = PointerIcons.arrow()
		val crosshairIcon = PointerIcons.crosshair()
        val textIcon = PointerIcons.text()
        val handIcon = PointerIcons.hand()
    }
}

// The screens size their text by measuring it, which needs Robolectric's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package lantedor.assistant;

import org.robolectric.annotation.GraphicsMode;

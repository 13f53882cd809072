package app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.drawing.DrawingFragment

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {

            // An image handed to the app (the intent's data) becomes the canvas background.
            val imageUri = intent.data

            val fragment = if (imageUri != null) DrawingFragment.newInstance(imageUri.toString()) else DrawingFragment()

            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()

        }

    }

}

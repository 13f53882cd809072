package app.viewmodel

import androidx.lifecycle.ViewModel

// The drawing screen's view model, scoped to the activity and set on the layout's binding.
class DrawingViewModel : ViewModel()

/*
 * Shows the chat screen inside a Material theme and shares one ChatViewModel with it. It also
 * gives the view model the device location. If coarse location is already granted, this happens at
 * once. Otherwise it happens after the permission request returns with either permission granted.
 */
package com.example.aichat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.aichat.ui.chat.ChatScreen
import com.example.aichat.ui.chat.ChatViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes this to the activity, so the same instance survives recreation and is
     * the one ChatScreen collects from.
     */
    private val viewModel: ChatViewModel by viewModels()

    // Once location is granted, the last known location goes into the system prompt.
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) viewModel.updateLocation()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ChatScreen(viewModel)
            }
        }
        // Only coarse is checked, because asking for either permission below is enough for the
        // callback to call updateLocation.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            viewModel.updateLocation()
        } else {
            locationPermission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }
}

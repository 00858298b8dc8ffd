package com.wellebex.khylib.picture.activity;

/**
 * The in-app camera for Android below 7.0: the same capture as CameraActivity, writing the JPEG
 * to the "dirAndFile" path.
 */
public class CardCameraActivity extends CameraActivity {
}

package com.lorrovia.lib.base.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's Compose activities; the content sets itself with setContent.
 */
open class BaseComposeActivity : AppCompatActivity()

/*
 * Playground tab: supplies only a layout, toolbar and title; with no getUrl override, it uses
 * whatever WebFragment provides.
 */
package com.dornetec.controllers.tabs

import android.os.Bundle

import com.dornetec.R
import com.dornetec.controllers.WebFragment

class PlaygroundFragment : WebFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_playground
    }

    override fun getActionBarResource(): Int {
        return R.id.tool_bar_playground
    }

    override fun getTitle() = getString(R.string.title_playground)

}

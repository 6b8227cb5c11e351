package com.lorvilia.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.outlined.ChatBubble as OutlinedChatBubble
import androidx.compose.material.icons.outlined.Coffee as OutlinedCoffee
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material.icons.outlined.Spa as OutlinedSpa
import com.lorvilia.R

// ── Bottom-nav items ────────────────────────────────────────────────────────────

val bottomNavItems = listOf(
    BottomNavItem(NavRoutes.HOME, R.string.home, Icons.Filled.Coffee, Icons.Outlined.OutlinedCoffee),
    BottomNavItem(NavRoutes.CHAT, R.string.chat, Icons.Filled.ChatBubble, Icons.Outlined.OutlinedChatBubble),
    BottomNavItem(NavRoutes.BEANS, R.string.beans, Icons.Filled.Spa, Icons.Outlined.OutlinedSpa),
    BottomNavItem(NavRoutes.PROFILE, R.string.profile, Icons.Filled.Person, Icons.Outlined.OutlinedPerson),
)

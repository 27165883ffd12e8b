package mx.zentafen.rentals

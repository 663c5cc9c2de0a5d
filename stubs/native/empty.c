/* Stands in for the native libraries that are only loaded here (wmtnet, ffmpeg, wmtutil, wmtmedia, turbojpeg, vpaimedia): an empty library. */
